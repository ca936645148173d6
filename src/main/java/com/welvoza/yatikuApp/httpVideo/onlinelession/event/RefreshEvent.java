/*
 * Declares an empty marker type with no fields or methods, so an instance carries nothing but its
 * type.
 */
package com.welvoza.yatikuApp.httpVideo.onlinelession.event;

public class RefreshEvent {
}
