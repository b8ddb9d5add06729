// Stand-in for the data binding runtime's DataBinderMapper (androidx.databinding:databinding-runtime
// is served by no registry here): the members that com.solrinia.sdk.DataBinderMapperImpl overrides.
package androidx.databinding;

import android.view.View;

import java.util.Collections;
import java.util.List;

public abstract class DataBinderMapper {
   public List<DataBinderMapper> collectDependencies() {
      return Collections.emptyList();
   }

   public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId);

   public abstract ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId);

   public abstract int getLayoutId(String tag);

   public abstract String convertBrIdToString(int id);
}
