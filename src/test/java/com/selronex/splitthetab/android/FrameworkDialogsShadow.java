package com.selronex.splitthetab.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity.showDialog neither runs the dialog's onCreate before
 * onPrepareDialog nor calls onPrepareDialog again for a reused dialog, as Android does. The
 * screens rely on both, so this shadow hands showDialog back to the framework's own code.
 */
@Implements(Activity.class)
public class FrameworkDialogsShadow extends ShadowActivity {
	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		boolean showDialog(int id, Bundle args);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityDirect.class, realActivity).showDialog(id, args);
	}
}
