package org.dortetor.commons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells its listener when Back is pressed while it has the keyboard, so the
 * screens can bring their header back.
 */
public class BackAwareEditText extends EditText {

    public interface BackPressedListener {
        void onBackPressed(BackAwareEditText editText);
    }

    private BackPressedListener backPressedListener;

    public BackAwareEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackPressedListener(BackPressedListener listener) {
        this.backPressedListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && backPressedListener != null) {
            backPressedListener.onBackPressed(this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
