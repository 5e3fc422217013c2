/*
 * Applies the stored language to every screen that extends this base.
 */
package base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvotec.businesswhatsapp.util.PreferenceHelper;
import com.zenvotec.businesswhatsapp.util.StatusFileUtil;

/**
 * The screens' common base: each screen is shown in the language stored under "selected_language".
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void attachBaseContext(Context newBase) {
		String language = PreferenceHelper.getInstance(newBase).getString("selected_language", "");
		// The locale has to be applied here, before the base context is attached, so that
		// resources and inflated layouts already use it.
		super.attachBaseContext(StatusFileUtil.wrapWithLocale(newBase, language));
	}
}
