package d0;

import java.io.IOException;

/**
 * Stand-in for the app's shrunk OkHttp Callback.
 */
public interface f_2 {

    void onFailure(e_2 call, IOException e);

    void onResponse(e_2 call, e0_2 response);
}
