// Stand-in for Audience Network's Ad: what the listener callbacks report on.
package com.facebook.ads;

public interface Ad {
}
