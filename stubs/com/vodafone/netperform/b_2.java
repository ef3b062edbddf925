/*
 * Stand-in for the measurement SDK's listener type (the SDK entry point is not in this tree): the
 * callbacks App and UsageNotificationService implement. Only a_2.i calls it, once the SDK started.
 */
package com.vodafone.netperform;

public interface b_2 {
    /** The state a start reports. */
    enum a_2 {
        STARTED
    }

    void a();

    void b();

    void c();

    void d();

    void e(a_2 state);

    void f();
}
