package com.vallera.podifi.android.lib.command;

import com.vallera.podifi.android.lib.common.messaging.Listenable;

import java.util.concurrent.Callable;

/**
 * A unit of SDK work: R is the result of call(), M the message type sent to its listeners.
 */
public interface PodifiCommand<R, M> extends Callable<R>, Listenable<M> {
}
