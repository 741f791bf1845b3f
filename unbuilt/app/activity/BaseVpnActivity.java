// Holds the library code that R8 had inlined into app.activity.BaseVpnActivity, moved out of the build:
// AppCompatActivity's constructor init, EdgeToEdge.enable() in initSystemUi and WindowCompat's insets
// controller choice in setContentView. The class now extends AppCompatActivity and calls EdgeToEdge.enable(this)
// and WindowCompat.getInsetsController. Not compiled; the lines are kept verbatim, in their original order.

// imports used only by the moved code
import androidx.activity.l0_2;
import androidx.activity.m0_2;
import androidx.activity.s_2;
import androidx.activity.t_2;
import androidx.activity.u_2;
import androidx.activity.v_2;
import androidx.activity.w_2;
import androidx.activity.x_2;
import androidx.activity.y_2;
import androidx.savedstate.SavedStateRegistry;
import app.base.ContextAvailableListener;
import app.base.DelegateStateProvider;
import app.core.WindowStyler;
import app.view.Api23Controller;
import app.view.Api26Controller;
import app.view.Api30Controller;
import app.view.Api35Controller;
import app.view.DefaultController;
import app.view.InsetsDispatcher;
import app.view.ViewInsets;
import app.window.SystemBarsController;

// constructor (AppCompatActivity init)
		((SavedStateRegistry) savedStateController.registry).registerSavedStateProvider("androidx:appcompat", new DelegateStateProvider(this));
		addOnContextAvailableListener(new ContextAvailableListener(this));

// initSystemUi (EdgeToEdge.enable)
		l0_2 detectDarkMode = l0_2.m;
		/**
		 * Both styles share detectDarkMode; the status bar gets 0 for both values, while the
		 * navigation bar takes s_2.a and s_2.b.
		 */
		m0_2 statusBarStyle = new m0_2(0, 0, detectDarkMode);
		m0_2 navigationBarStyle = new m0_2(s_2.a, s_2.b, detectDarkMode);
		View decorView = getWindow().getDecorView();
		Resources resources = decorView.getResources();
		/**
		 * Both flags are computed by the same detector from the decor view's resources.
		 */
		boolean statusBarIsDark = (Boolean) detectDarkMode.i(resources);
		boolean navigationBarIsDark = (Boolean) detectDarkMode.i(decorView.getResources());
		/**
		 * A styler already held in s_2.c is reused as is.
		 */
		WindowStyler styler = s_2.c;
		// The styler is picked by SDK level, newest first, when none is already held.
		if (styler == null) {
			// For example, on SDK 28 the first two checks fail, and w_2 is chosen.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				styler = new y_2();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				styler = new x_2();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				styler = new w_2();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				styler = new v_2();
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				styler = new u_2();
			} else {
				t_2 baseStyler = new t_2();
				styler = baseStyler;
				// Only this lowest branch stores its styler back into s_2.c; every other branch
				// builds a new one on each call.
				s_2.c = baseStyler;
			}
		}
		/**
		 * Set-up runs before the cutout adjustment on the same window.
		 */
		styler.setUp(statusBarStyle, navigationBarStyle, getWindow(), decorView, statusBarIsDark, navigationBarIsDark);
		styler.adjustCutout(getWindow());

// setContentView (WindowCompat.getInsetsController)
		SystemBarsController controller;
		/**
		 * Checked newest first, so each device gets the highest controller its SDK level allows;
		 * for example, SDK 33 gets Api30Controller, and anything below M gets DefaultController.
		 */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
			controller = new Api35Controller(window);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			controller = new Api30Controller(window);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			controller = new Api26Controller(window);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			controller = new Api23Controller(window);
		} else {
			controller = new DefaultController(window);
		}
