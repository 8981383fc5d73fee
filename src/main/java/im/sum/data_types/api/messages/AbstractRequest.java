package im.sum.data_types.api.messages;

/**
 * Base of requests that carry only an action, a subaction and the id.
 */
public abstract class AbstractRequest extends AbstractJMessage {
}
