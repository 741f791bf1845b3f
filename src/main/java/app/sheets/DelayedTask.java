/*
 * Defers one of two UI updates, chosen by kind: kind 0 hides a CountrySelectSheet's loading view,
 * and any other kind refreshes a ButtonStateController's button. Both act only while requestId
 * still equals the target's current token, so a task that is overtaken by a newer request does
 * nothing when it runs.
 */
package app.sheets;

import android.view.View;

import app.residential.ButtonStateController;

public final class DelayedTask implements Runnable {

   public final int kind;
   public final Object target;
   public final long requestId;

   public DelayedTask(Object target, long requestId, int kind) {
      this.kind = kind;
      this.target = target;
      this.requestId = requestId;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0: {
         CountrySelectSheet sheet = (CountrySelectSheet)this.target;
         if(this.requestId == sheet.loadToken) {
            View loadingView = sheet.loadingView;
            if(loadingView != null) {
               loadingView.setVisibility(View.GONE);
            }
         }

         return;
      }
      default: {
         ButtonStateController controller = (ButtonStateController)this.target;
         long requestId = this.requestId;
         if(controller.isUpdating && requestId == controller.lastUpdateTime) {
            controller.updateButton();
         }
         return;
      }
      }
   }
}
