package com.selronex.splitthetab.android;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.TabActivity;
import android.os.Bundle;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Test-only Robolectric shadows that hand parts of the framework back to Android's own code,
 * where Robolectric's default shadows replace it with fakes that the screens can't run on.
 */
public final class FrameworkShadows {
	private FrameworkShadows() { }

	/**
	 * Robolectric's ShadowActivity.showDialog neither runs the dialog's onCreate before
	 * onPrepareDialog nor calls onPrepareDialog again for a reused dialog, as Android does.
	 */
	@Implements(Activity.class)
	public static class Dialogs extends ShadowActivity {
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

	/** Robolectric's ShadowTabActivity returns a TabHost of its own, not the layout's. */
	@Implements(TabActivity.class)
	public static class Tabs extends Dialogs {
	}

	/** Robolectric's ShadowTabHost never creates or shows the tabs' content. */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	/** Robolectric's ShadowTabSpec builds a tab's content at once, with no tag yet. */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
