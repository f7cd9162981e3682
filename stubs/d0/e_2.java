package d0;

import java.io.IOException;

/**
 * Stand-in for the app's shrunk OkHttp Call: hands on to okhttp3.Call.
 */
public final class e_2 {

    private final okhttp3.Call call;

    e_2(okhttp3.Call call) {
        this.call = call;
    }

    /** isCanceled */
    public boolean m() {
        return call.isCanceled();
    }

    public void cancel() {
        call.cancel();
    }

    /** execute */
    public e0_2 l() throws IOException {
        return new e0_2(call.execute());
    }

    /** enqueue */
    public void h(final f_2 callback) {
        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call c, IOException e) {
                callback.onFailure(e_2.this, e);
            }

            @Override
            public void onResponse(okhttp3.Call c, okhttp3.Response response) {
                callback.onResponse(e_2.this, new e0_2(response));
            }
        });
    }
}
