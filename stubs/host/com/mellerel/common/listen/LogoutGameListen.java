/*
 * Stand-in for the aggregator host's exit listener type; adapters receive it and may ignore it.
 */
package com.mellerel.common.listen;

public interface LogoutGameListen {
}
