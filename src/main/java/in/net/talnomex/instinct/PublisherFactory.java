package in.net.talnomex.instinct;

/**
 * Bean factory for publisher beans. A singleton getBean gives the held bean; any other gives a
 * fresh enhanced instance, as for subscribers.
 */
abstract class PublisherFactory extends SubscriberFactory {
}
