/*
 * Registers KeysArray's InteropLibrary export when this class is initialized, so library lookups
 * for a KeysArray receiver can find it. The export hands out one shared Uncached library for both
 * cached and uncached requests. That library forwards each array message to the matching KeysArray
 * method after asserting that it accepts the receiver. Its accepts method turns away receivers of
 * any other class.
 */
package com.oracle.truffle.api.object;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.UnadoptableNode;

@GeneratedBy(DynamicObjectSnippets.KeysArray.class)
final class KeysArrayGen {

    /**
     * Used only inside the assertion in accepts.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    private KeysArrayGen() {
    }

    static {
        // Registration happens in the static initializer, so it takes effect once this class is
        // initialized.
        LibraryExport.register(DynamicObjectSnippets.KeysArray.class, new InteropLibraryExports());
    }

    @GeneratedBy(DynamicObjectSnippets.KeysArray.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        /**
         * The messages keep no state, so one unadoptable instance serves cached and uncached.
         */
        private static final Uncached UNCACHED = new Uncached();

        private InteropLibraryExports() {
            super(InteropLibrary.class, DynamicObjectSnippets.KeysArray.class, false, false, 0);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            assert receiver instanceof DynamicObjectSnippets.KeysArray;
            // The same instance is returned for every receiver; the assertion is checked only when
            // assertions are enabled.
            return UNCACHED;
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            assert receiver instanceof DynamicObjectSnippets.KeysArray;
            // A cached request gets the shared instance too, which is why that instance is
            // unadoptable: one node cannot be adopted into many parents.
            return UNCACHED;
        }

        @DenyReplace
        @GeneratedBy(DynamicObjectSnippets.KeysArray.class)
        private static final class Uncached extends InteropLibrary implements UnadoptableNode {

            protected Uncached() {
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // With assertions on, this fails for a KeysArray whose dynamic dispatch returns a
                // target, since this export expects none.
                assert !(receiver instanceof DynamicObjectSnippets.KeysArray) || DYNAMIC_DISPATCH_LIBRARY_.getUncached().dispatch(receiver) == null : "Invalid library export. Exported receiver with dynamic dispatch found but not expected.";
                // Only the class is tested, so every KeysArray is accepted whatever keys it holds.
                return receiver instanceof DynamicObjectSnippets.KeysArray;
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                // The accepts assertion guards the cast below; with assertions off, a wrong
                // receiver fails with ClassCastException instead.
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((DynamicObjectSnippets.KeysArray) receiver).hasArrayElements();
            }

            @Override
            public long getArraySize(Object receiver) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((DynamicObjectSnippets.KeysArray) receiver).getArraySize();
            }

            @Override
            public boolean isArrayElementReadable(Object receiver, long index) {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((DynamicObjectSnippets.KeysArray) receiver).isArrayElementReadable(index);
            }

            @Override
            public Object readArrayElement(Object receiver, long index) throws InvalidArrayIndexException {
                assert this.accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return ((DynamicObjectSnippets.KeysArray) receiver).readArrayElement(index);
            }
        }
    }
}
