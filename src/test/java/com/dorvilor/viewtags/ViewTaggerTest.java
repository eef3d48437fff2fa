package com.dorvilor.viewtags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewTaggerTest {

	@Test
	public void tagsEveryViewWithItsPathAndTheMapperReadsThemBack() {
		Application app = RuntimeEnvironment.getApplication();
		assertNotEquals(0, ViewTagMapper.getViewIdKey(app));

		LinearLayout root = new LinearLayout(app);
		TextView title = new TextView(app);
		LinearLayout row = new LinearLayout(app);
		Button ok = new Button(app);
		root.addView(title);
		root.addView(row);
		row.addView(ok);

		new ViewTagger().tagViews(root, "com.example.Home", 0);

		assertEquals("com.example.HomeA", ViewTagMapper.getViewTag(root));
		assertEquals("com.example.HomeAA", ViewTagMapper.getViewTag(title));
		assertEquals("com.example.HomeAB", ViewTagMapper.getViewTag(row));
		assertEquals("com.example.HomeABA", ViewTagMapper.getViewTag(ok));

		Map<String, android.view.View> views = ViewTagMapper.collectTaggedViews(root);
		assertEquals(4, views.size());
		assertSame(ok, views.get("com.example.HomeABA"));
	}

	/** 002's tagger: the same paths, delegates on tagged views, "?" tags for children added later, untag on removal. */
	@Test
	public void newerTaggerAutotagsChildrenAddedLaterAndUntagsRemovedOnes() {
		Application app = RuntimeEnvironment.getApplication();
		LinearLayout root = new LinearLayout(app);
		TextView title = new TextView(app);
		root.addView(title);
		new com.dorvilor.viewtag.ViewTagger().tagView(root, "", 0, false);
		assertEquals("A", ViewTagMapper.getViewTag(root));
		assertEquals("AA", ViewTagMapper.getViewTag(title));
		assertNotNull(title.getAccessibilityDelegate());

		LinearLayout row = new LinearLayout(app);
		Button ok = new Button(app);
		row.addView(ok);
		root.addView(row); // tagged by the hierarchy listener, as auto-generated
		String rowTag = ViewTagMapper.getViewTag(row);
		assertTrue(rowTag, rowTag.matches("A[A-Z]\\?"));
		assertEquals(rowTag.replace("?", "") + "A?", ViewTagMapper.getViewTag(ok));

		View known = new View(app);
		known.setTag(ViewTagMapper.getViewIdKey(app), "mine");
		root.addView(known); // a view that had a tag gets the plain path form
		assertTrue(ViewTagMapper.getViewTag(known).matches("A[A-Z]"));

		root.removeView(row);
		assertNull(row.getAccessibilityDelegate());
		assertEquals(rowTag, ViewTagMapper.getViewTag(row));
	}
}
