// Stand-in for the IPWorks Webupload SetCookie event (a commercial component; nothing raises it here).
package ipworks;

public class WebuploadSetCookieEvent {
}
