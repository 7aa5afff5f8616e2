package cpw.mods.fml.common.eventhandler;

/** Stand-in for Forge's base event type. */
public class Event {
}
