/*
 * Declares an empty final class with no fields or methods.
 */
package com.si.mng.lobby;

public final class LobbyHelper {
}
