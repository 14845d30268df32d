/*
 * Runs as a Kotlin coroutine body that decodes a Base64 string and passes the bytes, with the
 * activity, URL and file name, to FileSaver.save. The coroutine runtime calls invoke or create to
 * get a fresh copy bound to its completion. invokeSuspend then runs the whole job without
 * suspending and returns the saver's result, or null if anything throws.
 */
package browser;

import android.util.Base64;

import com.ixnomex.dipitous.MainActivity;

import helpers.FileSaver;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

/**
 * Decodes Base64 data and saves it with the file saver; the result is null when decoding or saving fails.
 */
public final class Base64SaveJob extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Receives the coroutine scope argument in create; the body never reads it.
     */
    public Object scope;
    public final String fileName;
    public final FileSaver fileSaver;
    public final String base64Data;
    public final String url;
    public final MainActivity activity;

    public Base64SaveJob(FileSaver fileSaver, MainActivity activity, String url, String fileName, String base64Data, Continuation completion) {
        super(2, completion);
        this.fileSaver = fileSaver;
        this.activity = activity;
        this.url = url;
        this.fileName = fileName;
        this.base64Data = base64Data;
    }

    public final Object invoke(Object object, Object continuation) {
        // Each run works on a new instance, so separate runs share no mutable state.
        return ((Base64SaveJob) this.create(object, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    public final Continuation create(Object object, Continuation completion) {
        Base64SaveJob saveJob = new Base64SaveJob(this.fileSaver, this.activity, this.url, this.fileName, this.base64Data, completion);
        saveJob.scope = object;
        return saveJob;
    }

    public final Object invokeSuspend(Object object) {
        // Rethrows if the resumed value carries a failure, before any decoding starts.
        ResultKt.throwOnFailure(object);
        FileSaver saver = this.fileSaver;
        MainActivity mainActivity = this.activity;
        String targetUrl = this.url;
        String name = this.fileName;
        String data = this.base64Data;
        try {
            // Malformed input throws, and the catch below turns that into null.
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            object = saver.save(mainActivity, targetUrl, name, bytes);
        }
        catch (Throwable throwable) {
            // Exceptions thrown by FileSaver.save also end up here.
            object = null;
        }
        return object;
    }
}
