/*
 * Stand-in for the media SDK's push settings (tv.ixtavik.mrtc), which can't be had here. Nothing
 * reads one, so it has no members.
 */
package tv.ixtavik.mrtc;

public class MRTCSetting {
}
