package com.oracle.truffle.polyglot.isolate;

import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;

/**
 * Stands for an object of the native side, seen from the HotSpot side: every library message goes, by its id, through the dispatch of the other side
 * to the object kept there under objId.
 */
@ExportLibrary(ReflectionLibrary.class)
final class NativeTruffleObject implements TruffleObject {

    final ReflectionLibraryDispatch dispatch;
    final long objId;

    NativeTruffleObject(ReflectionLibraryDispatch dispatch, long objId) {
        this.dispatch = dispatch;
        this.objId = objId;
    }

    @ExportMessage
    Object send(Message message, Object... args) throws Exception {
        return dispatch.dispatch(objId, message.getId(), args);
    }
}
