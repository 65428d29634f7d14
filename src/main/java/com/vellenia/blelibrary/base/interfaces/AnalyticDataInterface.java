/*
 * Optional parsing hooks whose defaults all return null, plus two nested listener interfaces with
 * empty default methods, so implementers override only what they use. ReturnDataInterface also
 * signals when a data sync finishes.
 */
package com.vellenia.blelibrary.base.interfaces;

/**
 * demo interface
 */
public interface AnalyticDataInterface<T> {

    default T analyticData(String mac) {
        return null;
    }

    default String notifiUuId() {

        return null;
    }

    default String getTopString() {

        return null;
    }


    interface RealTimeDataInterface<M> {

        default void returnValue(M b) {

        }
    }


    interface ReturnDataInterface<T> {

        default void returnValue(T b) {
        }

        /**
         * 数据同步完成
         */
        default void receiveComplete() {
        }

    }
}
