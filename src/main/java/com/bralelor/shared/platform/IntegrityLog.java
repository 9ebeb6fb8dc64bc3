package com.bralelor.shared.platform;

/** Log sink for the shared verification code, kept free of any logging library. */
public interface IntegrityLog {
    void info(String text);

    void warn(String text);

    void error(String text, Throwable failure);
}
