/*
 * Draws one of several child drawables according to the current state, as a state list read from
 * XML. inflate reads the root's flags, then each <item> tag adds a drawable and its state set to a
 * StateListState, which keeps the sets in a table indexed like the container's children.
 * onStateChange picks the first item whose set matches, so item order decides priority. Drawables
 * made from the same constant state share that table until mutate gives a drawable its own copy.
 */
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

class e extends DrawableContainer {
    /**
     * The same object as the container's constant state, cached by setConstantState with its
     * concrete type.
     */
    private StateListState mStateListState;
    /**
     * Set once the state-set table has been copied, so later mutate calls skip the copy.
     */
    private boolean mMutated;

    /**
     * Delegates with no source and no resources, so the state starts with a fresh, empty table.
     */
    e() {
        this(null, null);
    }

    /**
     * Uses the given state object itself, without copying it or selecting a child; with null
     * nothing is set.
     */
    e(StateListState stateListState) {
        if (stateListState != null) {
            setConstantState(stateListState);
        }
    }

    /**
     * Wraps the source in a new StateListState that shares its state-set table, then selects the
     * child that matches the current state.
     */
    e(StateListState stateListState, Resources resources) {
        setConstantState(new StateListState(stateListState, this, resources));
        onStateChange(getState());
    }

    private void inflateChildElements(Context context, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        StateListState stateListState = this.mStateListState;
        // Items are direct children of the element the parser is on, one level deeper.
        int itemDepth = xmlPullParser.getDepth() + 1;
        while (true) {
            int next = xmlPullParser.next();
            if (next != XmlPullParser.END_DOCUMENT) {
                int depth = xmlPullParser.getDepth();
                // An end tag above item depth closes the enclosing element. End of document also
                // stops the loop.
                if (depth < itemDepth && next == XmlPullParser.END_TAG) {
                    return;
                }
                // Only <item> start tags at item depth or above count; other tags, and tags nested
                // deeper, are passed over as the loop reads on.
                if (next == XmlPullParser.START_TAG && depth <= itemDepth && xmlPullParser.getName().equals("item")) {
                    TypedArray typedArray = TypedArrayUtils.obtainAttributes(resources, theme, attributeSet, R.styleable.StateListDrawableItem);
                    Drawable drawable = null;
                    // A missing drawable attribute gives -1, so the child-element path below is
                    // taken.
                    int resourceId = typedArray.getResourceId(R.styleable.StateListDrawableItem_android_drawable, -1);
                    if (resourceId > 0) {
                        drawable = AppCompatResources.getDrawable(context, resourceId);
                    }
                    typedArray.recycle();
                    // The state set is built from the item's attributes other than id and
                    // drawable; see extractStateSet.
                    int[] stateSet = extractStateSet(attributeSet);
                    if (drawable == null) {
                        int type;
                        // Skip text events such as whitespace. The next event must be a start tag.
                        do {
                            type = xmlPullParser.next();
                        } while (type == XmlPullParser.TEXT);
                        if (type != XmlPullParser.START_TAG) {
                            throw new XmlPullParserException(xmlPullParser.getPositionDescription() + ": <item> tag requires a 'drawable' attribute or child tag defining a drawable");
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            drawable = Drawable.createFromXmlInner(resources, xmlPullParser, attributeSet, theme);
                        } else {
                            drawable = Drawable.createFromXmlInner(resources, xmlPullParser, attributeSet);
                        }
                    }
                    // Items are appended in document order, which is the order onStateChange tries
                    // them.
                    stateListState.addStateSet(stateSet, drawable);
                }
            } else {
                return;
            }
        }
    }

    private void updateStateFromTypedArray(TypedArray typedArray) {
        StateListState stateListState = this.mStateListState;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and later the typed array's configuration bits are OR-ed in and never
            // cleared.
            stateListState.mChangingConfigurations |= typedArray.getChangingConfigurations();
        }
        // Each value defaults to what the state already holds, so an attribute missing from the
        // XML leaves that field unchanged.
        stateListState.mVariablePadding = typedArray.getBoolean(R.styleable.StateListDrawable_android_variablePadding, stateListState.mVariablePadding);
        stateListState.mConstantSize = typedArray.getBoolean(R.styleable.StateListDrawable_android_constantSize, stateListState.mConstantSize);
        stateListState.mEnterFadeDuration = typedArray.getInt(R.styleable.StateListDrawable_android_enterFadeDuration, stateListState.mEnterFadeDuration);
        stateListState.mExitFadeDuration = typedArray.getInt(R.styleable.StateListDrawable_android_exitFadeDuration, stateListState.mExitFadeDuration);
        stateListState.mDither = typedArray.getBoolean(R.styleable.StateListDrawable_android_dither, stateListState.mDither);
    }

    @Override
    protected void setConstantState(DrawableContainerState state) {
        super.setConstantState(state);
        // Any other state type still goes to the container but leaves mStateListState unchanged.
        if (state instanceof StateListState) {
            this.mStateListState = (StateListState) state;
        }
    }

    /**
     * Builds the state spec from an item's attributes: each attribute with a resource id, other
     * than id and drawable, adds that id, negated when its boolean value reads as false. For
     * example, drawable, state_pressed="true" and state_enabled="false" fill 2 of 3 slots with the
     * pressed id and the negated enabled id, and trimStateSet cuts the array to length 2.
     */
    int[] extractStateSet(AttributeSet attributeSet) {
        int attributeCount = attributeSet.getAttributeCount();
        int[] states = new int[attributeCount];
        int stateCount = 0;
        for (int i = 0; i < attributeCount; i++) {
            int attributeNameResource = attributeSet.getAttributeNameResource(i);
            if (!(attributeNameResource == 0 || attributeNameResource == android.R.attr.id
                    || attributeNameResource == android.R.attr.drawable)) {
                // States set to false are stored as negative attribute ids
                if (!attributeSet.getAttributeBooleanValue(i, false)) {
                    attributeNameResource = -attributeNameResource;
                }
                states[stateCount] = attributeNameResource;
                stateCount++;
            }
        }
        return StateSet.trimStateSet(states, stateCount);
    }

    @Override
    public void applyTheme(Resources.Theme theme) {
        super.applyTheme(theme);
        // A theme change can alter the children, so the matching child is chosen again for the
        // current state.
        onStateChange(getState());
    }

    public void inflate(Context context, Resources resources, XmlPullParser xmlPullParser, AttributeSet attributeSet, Resources.Theme theme)
            throws IOException, XmlPullParserException {
        TypedArray typedArray = TypedArrayUtils.obtainAttributes(resources, theme, attributeSet, R.styleable.StateListDrawable);
        // The second argument of setVisible asks for the drawable to restart as the visibility is
        // applied.
        setVisible(typedArray.getBoolean(R.styleable.StateListDrawable_android_visible, true), true);
        updateStateFromTypedArray(typedArray);
        updateDensity(resources);
        typedArray.recycle();
        // Children are read only after the root's typed array is recycled, and the selection at
        // the end sees every item.
        inflateChildElements(context, resources, xmlPullParser, attributeSet, theme);
        onStateChange(getState());
    }

    @Override
    StateListState cloneConstantState() {
        // The copy shares this state's state-set table and is built without resources.
        return new StateListState(this.mStateListState, this, null);
    }

    @Override
    public boolean isStateful() {
        // Reported as stateful even before any item exists, so state changes always reach
        // onStateChange.
        return true;
    }

    @Override
    public Drawable mutate() {
        // The tables are copied only when super.mutate returns this drawable; mMutated prevents a
        // second copy.
        if (!this.mMutated && super.mutate() == this) {
            this.mStateListState.mutate();
            this.mMutated = true;
        }
        return this;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        boolean changed = super.onStateChange(state);
        // The first item whose set matches wins. If none matches, the empty wildcard state is
        // tried so that a catch-all item can still be picked; a result of -1 is passed on as it
        // is.
        int indexOfMatch = this.mStateListState.indexOfStateSet(state);
        if (indexOfMatch < 0) {
            indexOfMatch = this.mStateListState.indexOfStateSet(StateSet.WILD_CARD);
        }
        // selectDrawable is evaluated first, so it always runs; the result reports a change from
        // either the container or the selection.
        return selectDrawable(indexOfMatch) || changed;
    }

    static class StateListState extends DrawableContainerState {
        /**
         * Parallel to the container's children: index i holds the state set of child i.
         */
        int[][] mStateSets;

        /**
         * A source state's table is shared by reference. Without a source, a new table of size
         * getCapacity() is made.
         */
        StateListState(StateListState stateListState, e drawable, Resources resources) {
            super(stateListState, drawable, resources);
            this.mStateSets = stateListState != null ? stateListState.mStateSets : new int[getCapacity()][];
        }

        int addStateSet(int[] stateSet, Drawable drawable) {
            // The set is stored at the index addChild returns, which keeps it aligned with its
            // drawable.
            int index = addChild(drawable);
            this.mStateSets[index] = stateSet;
            return index;
        }

        @Override
        void mutate() {
            // Deep-copies each row so that changes here cannot reach drawables still sharing the
            // old table; null rows stay null.
            int[][] copy = new int[this.mStateSets.length][];
            for (int i = this.mStateSets.length - 1; i >= 0; i--) {
                copy[i] = this.mStateSets[i] != null ? this.mStateSets[i].clone() : null;
            }
            this.mStateSets = copy;
        }

        int indexOfStateSet(int[] stateSet) {
            int[][] stateSets = this.mStateSets;
            // Only the first getChildCount entries are searched, in insertion order; -1 means that
            // no item matched.
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                if (StateSet.stateSetMatches(stateSets[i], stateSet)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void growArray(int oldSize, int newSize) {
            super.growArray(oldSize, newSize);
            // Keeps the table the same size as the child arrays by copying the first oldSize sets;
            // the new array also ends any sharing with other states.
            int[][] grown = new int[newSize][];
            System.arraycopy(this.mStateSets, 0, grown, 0, oldSize);
            this.mStateSets = grown;
        }

        @Override
        public Drawable newDrawable() {
            // Each new drawable wraps this state through the two-argument constructor, so it
            // shares the table until it is mutated.
            return new e(this, null);
        }

        @Override
        public Drawable newDrawable(Resources resources) {
            return new e(this, resources);
        }
    }
}
