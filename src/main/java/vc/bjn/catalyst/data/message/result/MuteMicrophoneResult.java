package vc.bjn.catalyst.data.message.result;

/**
 * Fieldless answer to a MuteMicrophone command.
 */
public class MuteMicrophoneResult extends RemoteResult {
}
