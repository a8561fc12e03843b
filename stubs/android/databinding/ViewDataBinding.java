// Stand-in for the data-binding runtime's ViewDataBinding (com.android.databinding:library is not
// served by the registries reached here). It holds the bound root view, the only part the app uses.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {

	private final View root;

	protected ViewDataBinding(View root) {
		this.root = root;
	}

	public View getRoot() {
		return root;
	}
}
