package pay.engine;

import com.obnomex.p4p.App;
import com.obnomex.p4p.PrintAboApi;
import com.obnomex.p4p.VectorFetchTask;

import pay.res.AnalyticsEvents;

import java.util.Vector;

public class RedeemHandler extends UrlHandler implements VectorFetchTask.VectorCallback {

  public RedeemHandler() {
    super("obnomex://engine/redeem/");
  }

  @Override
  public void onVectorLoaded(PrintAboApi.ApiResult<Vector<PrintAboApi.PdfOrder>> vectorApiResult) {
    try {
      // Failures and empty results send no event. Exceptions here are swallowed without logging.
      if (vectorApiResult.success && vectorApiResult.value.size() > 0) {
        App.getInstance().getActivity().onWebUrlLoad(AnalyticsEvents.redeemCompletedLabel, AnalyticsEvents.redeemCompletedCategory, 0, null);
      }
    } catch (Throwable e) {
    }
  }

  @Override
  public boolean handle(String lowerUrl) {
    try {
      // Everything after the prefix, slashes included, becomes the code, and a URL equal to the
      // prefix yields "".
      String code = lowerUrl.substring(this.urlPrefix.length());
      VectorFetchTask vectorFetchTask = new VectorFetchTask(App.getInstance().getActivity(), this);
      vectorFetchTask.executeCompat(new String[]{code});
      return true;
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return false;
  }
}
