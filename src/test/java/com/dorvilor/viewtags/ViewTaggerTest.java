package com.dorvilor.viewtags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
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
}
