// The example app's screen (not part of the SDK): a title, a name field and a button, built in code.
package com.dorvilor.example;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvilor.activity.ArtisanActivity;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.powerhooks.PowerHookManager;

public class ExampleActivity extends ArtisanActivity {

	/**
	 * These fields are package-private, so ExampleRunner reads name directly; all three are set
	 * only in onCreate.
	 */
	TextView title;
	EditText name;
	Button button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is built in code with no view ids, so the views are reached only through
		// these fields and getters.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		title = new TextView(this);
		title.setText("Example");
		name = new EditText(this);
		name.setHint("Your name");
		button = new Button(this);
		// The power hook's value is read once, when the view is built; nothing here refreshes the
		// button text if the value changes later.
		button.setText(PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK));
		root.addView(title);
		root.addView(name);
		root.addView(button);
		setContentView(root);
	}

	/** The button's colour name: the in-code experiment's current variant. */
	public String buttonColour() {
		return ArtisanExperimentManager.isCurrentVariantForExperiment("green", ExampleApplication.EXPERIMENT) ? "green" : "blue";
	}

	public TextView getTitleView() {
		return title;
	}

	public Button getButton() {
		return button;
	}
}
