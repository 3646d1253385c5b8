// Stand-in for AppLovin MAX's MaxError: the error handed to the load-failed callbacks.
package com.applovin.mediation;

/**
 * Has no getCode or getMessage, unlike the SDK's MaxError.
 */
public interface MaxError {
}
