/*
 * Declares two callbacks: prRefreshBTButtons, and onNewIntent, which receives a new Intent.
 */
package pl.norvevia.Common;

import android.content.Intent;

public interface ActionsFragmentInterface
{
    void prRefreshBTButtons();
    
    void onNewIntent(final Intent intent);
}
