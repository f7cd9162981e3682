package aidl;

// The screen reader's side: the input method's events reach it here
interface DefaultSocketListener {
    void addClipboard(String text);
    boolean checkFeedback();
    void disabledTouch();
    void enabledFeedback();
    void inputmethodHide();
    void inputmethodShow(int left, int top, int right, int bottom);
    void speak(String text);
}
