package android.support.v7.graphics.drawable;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class eTest {
    static final int PRESSED = android.R.attr.state_pressed;
    static final int ENABLED = android.R.attr.state_enabled;
    static final int FOCUSED = android.R.attr.state_focused;

    @Test
    public void picksFirstMatchingChildThenWildcardAndMutateCopiesTable() {
        e drawable = new e();
        e.StateListState state = (e.StateListState) drawable.getConstantState();
        Drawable pressed = new ColorDrawable(1);
        Drawable enabled = new ColorDrawable(2);
        Drawable notFocused = new ColorDrawable(3);
        state.addStateSet(new int[]{PRESSED}, pressed);
        state.addStateSet(new int[]{ENABLED}, enabled);
        state.addStateSet(new int[]{-FOCUSED}, notFocused);

        drawable.setState(new int[]{ENABLED, PRESSED});
        assertSame(pressed, drawable.getCurrent());
        drawable.setState(new int[]{ENABLED});
        assertSame(enabled, drawable.getCurrent());
        // Nothing matches a focused state: the item that matches the empty wildcard set is used.
        drawable.setState(new int[]{FOCUSED});
        assertSame(notFocused, drawable.getCurrent());

        e shared = (e) state.newDrawable();
        assertSame(state.mStateSets, ((e.StateListState) shared.getConstantState()).mStateSets);
        shared.mutate();
        assertNotSame(state.mStateSets, ((e.StateListState) shared.getConstantState()).mStateSets);
    }
}
