package vc.bjn.catalyst.data.message.result;

/**
 * Fieldless answer to HangUp. ApplicationConfig's ObjectMapper allows such empty beans to be
 * written.
 */
public class HangUpResult extends RemoteResult {
}
