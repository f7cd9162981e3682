package aidl;

import aidl.DefaultSocketListener;

// What the screen reader binds: it hands in its listener
interface AbstractConnection {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void setListener(DefaultSocketListener listener);
}
