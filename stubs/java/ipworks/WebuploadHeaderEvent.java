// Stand-in for the IPWorks Webupload Header event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadHeaderEvent {
}
