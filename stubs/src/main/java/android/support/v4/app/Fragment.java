// Stand-in for the support library's android.support.v4.app.Fragment, which Maven Central does
// not serve: the platform's fragment, nothing more.
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
