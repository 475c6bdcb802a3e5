package in.net.talnomex.instinct.channel;

/**
 * holds {@link IChannel} creation related instance and
 * <code>Class<*> (in case of RuntimeChannel)
 * 
 *
 */
public class ChannelHolder {

	/**
	 * subscribe/publish specific id.
	 */
	private final String name;

	/**
	 * class generated, eg. Class<*> (RuntimeChannel)
	 */
	private final Class channelCl;

	/**
	 * channel reference
	 */
	private IChannel channelRef;

	/**
	 * creates instance.
	 * 
	 * @param name
	 * @param channelCl
	 */
	public ChannelHolder(final String name, final Class channelCl) {
		// channelRef starts out null and is filled in only after the generated class has been
		// instantiated.
		this.name = name;
		this.channelCl = channelCl;
	}

	public String getName() {
		return name;
	}

	public Class getChannelCl() {
		return channelCl;
	}

	public IChannel getChannelRef() {
		return channelRef;
	}

	public void setChannelRef(IChannel channelRef) {
		this.channelRef = channelRef;
	}

}
