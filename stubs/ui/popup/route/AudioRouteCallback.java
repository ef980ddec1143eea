// Stand-in for the unserved audio-route popup library: told which route option was tapped.
package ui.popup.route;

public interface AudioRouteCallback {
	void onRouteSelected(int id);
}
