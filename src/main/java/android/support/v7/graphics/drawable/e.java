package android.support.v7.graphics.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.TypedArrayUtils;
import android.support.v7.appcompat.R;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.StateSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Drawable that shows one child, chosen by matching the view state against each item's state set.
 * The state sets live in the constant state and are shared by reference with drawables made from
 * it until mutate() copies them.
 */
class e extends DrawableContainer {
    private a a_4;
    private boolean b;

    e() {
        this(null, null);
    }

    e(a stateListState) {
        if (stateListState != null) {
            setConstantState(stateListState);
        }
    }

    /**
     * Wraps a new constant state built from the given one and picks the child for the current
     * state at once, so a drawable from newDrawable starts on the right item.
     */
    e(a stateListState, Resources resources) {
        setConstantState(new a(stateListState, this, resources));
        onStateChange(getState());
    }

    private void a(Context context, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        Drawable itemDrawable;
        a stateListState = this.a_4;
        // Items are direct children, one level below the enclosing tag.
        int depth = xmlPullParser.getDepth() + 1;
        while (true) {
            int next = xmlPullParser.next();
            if (next != 1) {
                int depth2 = xmlPullParser.getDepth();
                // An end tag (3) above item depth closes the enclosing element. End of document
                // (1) also stops the loop.
                if (depth2 < depth && next == 3) {
                    return;
                }
                if (next == 2 && depth2 <= depth && xmlPullParser.getName().equals("item")) {
                    TypedArray typedArray = TypedArrayUtils.obtainAttributes(resources, theme, attributeSet, R.styleable.StateListDrawableItem);
                    Drawable drawable = null;
                    int resourceId = typedArray.getResourceId(R.styleable.StateListDrawableItem_android_drawable, -1);
                    // With no drawable attribute (default -1), the drawable must come from a
                    // nested element.
                    if (resourceId > 0) {
                        drawable = AppCompatResources.getDrawable(context, resourceId);
                    }
                    typedArray.recycle();
                    int[] stateSet = a(attributeSet);
                    if (drawable == null) {
                        int type;
                        // Skip text events (4) such as whitespace. The next event must be a start
                        // tag (2).
                        do {
                            type = xmlPullParser.next();
                        } while (type == 4);
                        if (type != 2) {
                            throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
                        } else if (Build.VERSION.SDK_INT >= 21) {
                            itemDrawable = Drawable.createFromXmlInner(resources, xmlPullParser, attributeSet, theme);
                        } else {
                            itemDrawable = Drawable.createFromXmlInner(resources, xmlPullParser, attributeSet);
                        }
                    } else {
                        itemDrawable = drawable;
                    }
                    stateListState.a(stateSet, itemDrawable);
                }
            } else {
                return;
            }
        }
    }

    private void a(TypedArray typedArray) {
        a stateListState = this.a_4;
        if (Build.VERSION.SDK_INT >= 21) {
            stateListState.mChangingConfigurations |= typedArray.getChangingConfigurations();
        }
        stateListState.mVariablePadding = typedArray.getBoolean(R.styleable.StateListDrawable_android_variablePadding, stateListState.mVariablePadding);
        stateListState.mConstantSize = typedArray.getBoolean(R.styleable.StateListDrawable_android_constantSize, stateListState.mConstantSize);
        stateListState.mEnterFadeDuration = typedArray.getInt(R.styleable.StateListDrawable_android_enterFadeDuration, stateListState.mEnterFadeDuration);
        stateListState.mExitFadeDuration = typedArray.getInt(R.styleable.StateListDrawable_android_exitFadeDuration, stateListState.mExitFadeDuration);
        stateListState.mDither = typedArray.getBoolean(R.styleable.StateListDrawable_android_dither, stateListState.mDither);
    }

    @Override
    protected void setConstantState(DrawableContainerState state) {
        super.setConstantState(state);
        if (state instanceof a) {
            this.a_4 = (a) state;
        }
    }

    /**
     * Attribute ids with true values stay positive and false ones are negated. Unnamed attributes,
     * id and drawable are skipped. Example: drawable, state_pressed="true", state_enabled="false"
     * gives {pressed, -enabled}, trimmed from length 3 to 2.
     */
    int[] a(AttributeSet attributeSet) {
        int attributeCount = attributeSet.getAttributeCount();
        int[] states = new int[attributeCount];
        int i = 0;
        for (int i2 = 0; i2 < attributeCount; i2++) {
            int attributeNameResource = attributeSet.getAttributeNameResource(i2);
            if (!(attributeNameResource == 0 || attributeNameResource == android.R.attr.id
                    || attributeNameResource == android.R.attr.drawable)) {
                int nextCount = i + 1;
                // States set to false are stored as negative attribute ids
                if (!attributeSet.getAttributeBooleanValue(i2, false)) {
                    attributeNameResource = -attributeNameResource;
                }
                states[i] = attributeNameResource;
                i = nextCount;
            }
        }
        return StateSet.trimStateSet(states, i);
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        onStateChange(getState());
    }

    a b() {
        return new a(this.a_4, this, null);
    }

    /**
     * Root attributes are read and the array recycled before items are parsed. The child for the
     * current state is selected last. Visibility defaults to true.
     */
    public void b(Context context, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        TypedArray typedArray = TypedArrayUtils.obtainAttributes(resources, theme, attributeSet, R.styleable.StateListDrawable);
        setVisible(typedArray.getBoolean(R.styleable.StateListDrawable_android_visible, true), true);
        a(typedArray);
        updateDensity(resources);
        typedArray.recycle();
        a(context, resources, xmlPullParser, attributeSet, theme);
        onStateChange(getState());
    }

    @Override
    DrawableContainerState cloneConstantState() {
        return b();
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    /**
     * Copies the state-set table at most once, and only when the superclass mutate returns this
     * drawable.
     */
    @Override
    public Drawable mutate() {
        if (!this.b && super.mutate() == this) {
            this.a_4.mutate();
            this.b = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean onStateChange = super.onStateChange(state);
        int indexOfMatch = this.a_4.b(state);
        // No item matched, so retry against the wildcard state.
        if (indexOfMatch < 0) {
            indexOfMatch = this.a_4.b(StateSet.WILD_CARD);
        }
        return selectDrawable(indexOfMatch) || onStateChange;
    }

    static class a extends DrawableContainerState {
        int[][] L;

        /**
         * A source state's table is shared by reference. Without a source, a new table of size c()
         * is made.
         */
        a(a stateListState, e drawable, Resources resources) {
            super(stateListState, drawable, resources);
            this.L = stateListState != null ? stateListState.L : new int[getCapacity()][];
        }

        int a(int[] stateSet, Drawable drawable) {
            int index = addChild(drawable);
            this.L[index] = stateSet;
            return index;
        }

        /**
         * Deep copy, so later edits do not reach drawables still sharing the old table. Null
         * entries stay null.
         */
        @Override
        void mutate() {
            int[][] copy = new int[this.L.length][];
            for (int i = this.L.length - 1; i >= 0; i--) {
                copy[i] = this.L[i] != null ? (int[]) this.L[i].clone() : null;
            }
            this.L = copy;
        }

        /**
         * First match wins, so item order in the XML sets priority. Returns -1 when nothing
         * matches.
         */
        int b(int[] stateSet) {
            int[][] stateSets = this.L;
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Grows the table to newSize along with the superclass. Slots past oldSize start null.
         */
        @Override
        public void growArray(int oldSize, int newSize) {
            super.growArray(oldSize, newSize);
            int[][] grown = new int[newSize][];
            System.arraycopy(this.L, 0, grown, 0, oldSize);
            this.L = grown;
        }

        @Override
        public Drawable newDrawable() {
            return new e(this, null);
        }

        @Override
        public Drawable newDrawable(Resources resources) {
            return new e(this, resources);
        }
    }
}
