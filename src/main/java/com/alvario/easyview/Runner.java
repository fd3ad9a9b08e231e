/*
 * Runs on the UI thread and shows the host's confirm dialog with the action and text held by its
 * DelayedDialog.
 */
package com.alvario.easyview;

class Runner implements Runnable {
    final DelayedDialog owner;

    Runner(DelayedDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.host.showConfirmDialog(owner.action, owner.text);
    }
}
