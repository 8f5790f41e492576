package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.RemoteResult;

/**
 * A command the cloud side sends to the listener; R is the result it answers with. The command
 * name on the wire is the simple class name.
 */
public abstract class RemoteCommand<R extends RemoteResult> {
}
