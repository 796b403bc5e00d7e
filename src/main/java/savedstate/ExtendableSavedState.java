/*
 * Saved view state that carries, next to its superclass state, a map from string keys to Bundles.
 * writeToParcel writes the super state, the entry count, all keys as a string array and all
 * Bundles as a typed array, in the same index order. The private Parcel constructor reads them
 * back in that order and rebuilds the map by pairing keys and Bundles index for index. CREATOR
 * passes a class loader through when one is given.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState {
    public final SimpleArrayMap<String, Bundle> states;
    private ExtendableSavedState(final Parcel source, final ClassLoader loader) {
        super(source, loader);
        // The read order must match writeToParcel exactly: count, then keys, then Bundles.
        final int size = source.readInt();

        final String[] keys = new String[size];
        source.readStringArray(keys);
        final Bundle[] savedStates = new Bundle[size];
        // readTypedArray fills the preallocated array, so its length has to equal the count
        // written.
        source.readTypedArray(savedStates, Bundle.CREATOR);

        this.states = new SimpleArrayMap<>(size);
        for (int index = 0; index < size; index++) {
            states.put(keys[index], savedStates[index]);
        }
    }


    /**
     * Wraps the superclass state with an empty map for callers to fill before the state is
     * written.
     */
    public ExtendableSavedState(final Parcelable parcel)
    {
        super(parcel);
        states = new SimpleArrayMap<>();
    }


    public String toString()
    {
        return "ExtendableSavedState{" +
                Integer.toHexString(System.identityHashCode(this)) +
                " states=" + states +"}";
    }

    public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new Parcelable.ClassLoaderCreator<ExtendableSavedState>()
    {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader)
        {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in) { return new ExtendableSavedState(in, null); }

        @Override
        public ExtendableSavedState[] newArray(int i) { return new ExtendableSavedState[i]; }
    };
    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        super.writeToParcel(out, flags);

        // For example, two entries write 2, then both keys, then both Bundles at the same indexes.
        final int size = states.size();
        out.writeInt(size);

        final String[] keys = new String[size];
        final Bundle[] savedStates = new Bundle[size];

        for (int index = 0; index < size; index++) {
            keys[index] = states.keyAt(index);
            savedStates[index] = states.valueAt(index);
        }

        out.writeStringArray(keys);
        out.writeTypedArray(savedStates, 0);
    }
}
