/*
 * Tests the data binding mapper. A layout tag is mapped to an id through the shared LayoutIds map,
 * and id 0 maps to the name "_all". A single dependency mapper is reported. Layouts listed in
 * tagRequiredIds reject views that have no tag.
 */
package com.solrinia.sdk

import android.view.View
import app.sync.LayoutIds
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataBinderMapperImplTest {
    private val mapper = DataBinderMapperImpl()

    @After
    fun clear() {
        // Both maps are shared statics, so entries would leak into later tests if they were not
        // cleared.
        LayoutIds.ids.clear()
        DataBinderMapperImpl.tagRequiredIds.clear()
    }

    @Test
    fun mapsTagsLayoutsAndBindingNames() {
        LayoutIds.ids["layout/main_0"] = 42
        assertEquals(42, mapper.getLayoutId("layout/main_0"))
        // An unknown tag and a null tag both give 0.
        assertEquals(0, mapper.getLayoutId("layout/other_0"))
        assertEquals(0, mapper.getLayoutId(null))
        assertEquals("_all", mapper.convertBrIdToString(0))
        // In this test, 0 is the only id that has a name.
        assertNull(mapper.convertBrIdToString(1))
        assertTrue(mapper.collectDependencies().single() is androidx.databinding.library.baseAdapters.DataBinderMapperImpl)
    }

    @Test
    fun layoutsThatNeedATagRejectViewsWithout() {
        DataBinderMapperImpl.tagRequiredIds.put(42, 1)
        val untagged = View(app)
        val tagged = View(app).apply { tag = "layout/main_0" }

        // An untagged view on a layout that needs a tag throws with this message.
        assertEquals("view must have a tag", assertThrows(RuntimeException::class.java) { mapper.getDataBinder(null, untagged, 42) }.message)
        // An array whose first view lacks a tag throws as well, even though the second view is
        // tagged.
        assertThrows(RuntimeException::class.java) { mapper.getDataBinder(null, arrayOf(untagged, tagged), 42) }
        assertNull(mapper.getDataBinder(null, tagged, 42))
        assertNull(mapper.getDataBinder(null, untagged, 7))
        // An empty array gives no binder and throws nothing.
        assertNull(mapper.getDataBinder(null, arrayOf(), 42))
    }
}
