package vc.bjn.catalyst.data.message.result;

/**
 * What the listener answers to a RemoteCommand.
 */
public abstract class RemoteResult {
}
