/*
 * Single-method hook through which Request.run hands back its finished Response.
 */
package re.notifica.api;

/**
 * Receives the response of a request that ran in the background, on the main thread.
 */
public interface Callback {

    void onResponse(Response response);
}
