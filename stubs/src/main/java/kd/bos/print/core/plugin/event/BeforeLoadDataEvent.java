// Stand-in for the platform class kd.bos.print.core.plugin.event.BeforeLoadDataEvent.
package kd.bos.print.core.plugin.event;

public class BeforeLoadDataEvent {
}
