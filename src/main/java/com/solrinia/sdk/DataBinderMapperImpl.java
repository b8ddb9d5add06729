/*
 * Data binding mapper whose lookups use shared static tables: layout tags to ids, ids to names,
 * and layout ids that need a tagged root view. It returns no binding objects itself and lists the
 * base adapters mapper as its one dependency.
 */
package com.solrinia.sdk;

import app.sync.BindingNames;
import app.sync.LayoutIds;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
   public static final SparseIntArray tagRequiredIds = new SparseIntArray(0);

   @Override
   public final List<DataBinderMapper> collectDependencies() {
      List<DataBinderMapper> dependencies = new ArrayList<>(1);
      dependencies.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
      return dependencies;
   }

   @Override
   public final ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
      // SparseIntArray.get yields 0 for an absent id, so the tag check fires only for layouts
      // given a positive entry.
      int required = tagRequiredIds.get(layoutId);
      if (required > 0 && view.getTag() == null) {
         throw new RuntimeException("view must have a tag");
      } else {
         return null;
      }
   }

   @Override
   public final ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
      // A null or empty array returns null; otherwise only the first view's tag is checked.
      if (views != null && views.length != 0) {
         int required = tagRequiredIds.get(layoutId);
         if (required > 0 && views[0].getTag() == null) {
            throw new RuntimeException("view must have a tag");
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   @Override
   public final int getLayoutId(String tag) {
      if (tag == null) {
         return 0;
      } else {
         Integer layoutId = LayoutIds.ids.get(tag);
         // Unknown or null tags map to 0.
         return layoutId == null ? 0 : layoutId;
      }
   }

   @Override
   public final String convertBrIdToString(int id) {
      return BindingNames.names.get(id);
   }
}
