/*
 * A click handler for the test-setup dialog. It holds the controller with seven spinners and four
 * text views, and on each click passes all eleven views plus the clicked view to the controller
 * method named in the call.
 */
package com.soldarix.bluelogg.devices.DT70KV;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

public final class TestSetupClickListener implements View.OnClickListener {
	public final Controller controller;
	public final Spinner spinner1;
	public final Spinner spinner2;
	public final Spinner spinner3;
	public final TextView textView1;
	public final Spinner spinner4;
	public final TextView textView2;
	public final Spinner spinner5;
	public final Spinner spinner6;
	public final TextView textView3;
	public final Spinner spinner7;
	public final TextView textView4;

	/**
	 * Argument order matters, because onClick forwards the fields positionally in this same order.
	 */
	public TestSetupClickListener(Controller controller, Spinner spinner1, Spinner spinner2, Spinner spinner3, TextView textView1, Spinner spinner4, TextView textView2, Spinner spinner5, Spinner spinner6, TextView textView3, Spinner spinner7, TextView textView4) {
		this.controller = controller;
		this.spinner1 = spinner1;
		this.spinner2 = spinner2;
		this.spinner3 = spinner3;
		this.textView1 = textView1;
		this.spinner4 = spinner4;
		this.textView2 = textView2;
		this.spinner5 = spinner5;
		this.spinner6 = spinner6;
		this.textView3 = textView3;
		this.spinner7 = spinner7;
		this.textView4 = textView4;
	}

	@Override
	public final void onClick(View view) {
		// Reads nothing from the views itself; all work on the selected values happens in the
		// controller.
		this.controller._lambda$uiShowDialogTestSetup$28$com_soldarix_bluelogg_devices_DT70KV_Controller(this.spinner1, this.spinner2, this.spinner3, this.textView1, this.spinner4, this.textView2, this.spinner5, this.spinner6, this.textView3, this.spinner7, this.textView4, view);
	}
}
