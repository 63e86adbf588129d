/*
 * Chains the export steps: when the first background task finishes, it runs the stored task in a
 * new BackgroundRunner, whose finish goes to ViewImageCallback, which reads exporter and mode from
 * here.
 */
package com.dorbevia.manager.ui.panel;

import com.dorbevia.manager.tools.BackgroundRunner;

class ExportStepCallback implements BackgroundRunner.OnFinishListener {
    final MindMapExporter exporter;
    final Runnable task;
    final int mode;

    ExportStepCallback(MindMapExporter exporter, Runnable task, int mode) {
        this.exporter = exporter;
        this.task = task;
        this.mode = mode;
    }

    @Override public void onFinished() {
        new BackgroundRunner(task, exporter.activity).setListener(new ViewImageCallback(this));
    }
}
