/*
 * Shows one PDF page in a fragment whose PdfView calls back into it for state. Almost every
 * delegate query is forwarded to the PdfReaderActivity singleton. When that singleton is null or
 * throws, a fixed fallback is returned, so a detached page never crashes. The annotation store is
 * cached at construction when the activity exists and fetched lazily otherwise. Page-selection and
 * hide events decide whether the view resets its zoom or position and when it redraws.
 */
package com.obnomex.pdf.engine;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnomex.p4p.annotation.AnnotationStore;
import com.obnomex.p4p.annotation.AnnotationStore.Annotation;
import com.obnomex.pdf.PageDelegate;
import com.obnomex.pdf.PdfReaderActivity;

import pdf.reader.res.IdRes;
import pdf.reader.res.LayoutRes;

import java.util.List;

public class PdfViewPageFragment extends PageFragment implements PdfViewDelegate, PageDelegate {

    PdfView pdfView ;
    AnnotationStore pageSource;
    public PdfViewPageFragment() {
        if (PdfReaderActivity.getInstance() != null) pageSource = PdfReaderActivity.getInstance().getAnnotationStore();
    }

    /**
     * The position is stored in the arguments bundle under "pageFragmentIdx"; any exception yields
     * null, so callers must check the result.
     */
    public static PdfViewPageFragment newInstance(int position){
        try{
            final PdfViewPageFragment f = new PdfViewPageFragment();
            final Bundle args = new Bundle();
            args.putInt("pageFragmentIdx", position);
            f.setArguments(args);
            return f;
        }catch (Exception e){
        }
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(LayoutRes.pdf_page_fragment, container, false);
        pdfView = (PdfView)view.findViewById(IdRes.pdfView);
        pdfView.setDelegate(this);
        if(getCurrentPage() != null && getDisplayedPage() != null) {
            // Asks the view to reset when the current page is related to the displayed one or is
            // that very page; the check is skipped when either page is unknown.
            pdfView.setShouldReset(getCurrentPage().isRelatedTo(getDisplayedPage())||isCurrentPage());
        }
        return view;
    }

    @Override
    public boolean isPageReady() {
        return pdfView != null && pdfView.isRendered();
    }

    @Override
    public void onOtherPageSelected(PageFragment fragment) {
        if (pdfView != null) {
            // A reset is flagged only when this page lies after the selected one. For example,
            // page 5 with page 3 selected gives true, and page 2 gives false.
            pdfView.setShouldReset(getPageIndex() > fragment.getPageIndex());
            pdfView.postInvalidate();
        }
    }


    @Override
    public void onPageInvalidated(int floatingDelay) {
        if(pdfView != null) {
            pdfView.postInvalidateDelayed(floatingDelay);
        }
    }

    @Override
    public void onPageHidden(PageFragment fragment) {
        if(pdfView != null) {
            pdfView.setShouldReset(getPageIndex() > fragment.getPageIndex());
            pdfView.postInvalidate();
            // A second redraw follows one second later, after the immediate one, and onHidden is
            // called only after both are posted.
            pdfView.postInvalidateDelayed(1000);
            pdfView.onHidden();
        }
    }


    /// RENDER DELEGATE FUNCTIONS
    @Override
    public PdfPage getCurrentPage() {
        try{
            return PdfReaderActivity.getInstance() != null ? PdfReaderActivity.getInstance().getCurrentPage() : null;
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public boolean isCurrentPage() {
        try{
            return PdfReaderActivity.getInstance() != null
                    && PdfReaderActivity.getInstance().getCurrentPage() == getDisplayedPage();
        }catch(Exception e){
            return false;
        }
    }

    @Override
    public PdfPage getDisplayedPage() {
        return getPage();
    }

    @Override
    public boolean isDoublePageMode() {
        try{
            // With no activity, double-page mode is assumed; edit mode below assumes false.
            return (PdfReaderActivity.getInstance() != null) ? PdfReaderActivity.getInstance().isDoublePageMode() : true;
        }catch(Exception e){
            return true;
        }
    }

    @Override
    public boolean isEditMode() {
        try{
            return PdfReaderActivity.getInstance() != null ? PdfReaderActivity.getInstance().isEditMode() : false;
        }catch(Exception e){
            return false;
        }
    }

    @Override
    public void onPageTouched() {
        try{
            if(PdfReaderActivity.getInstance() != null){
                PdfReaderActivity.getInstance().onPageTouched();
            }
        }catch(Exception e){

        }
    }

    @Override
    public void onViewChanged() {
        try{
            if(PdfReaderActivity.getInstance() != null){
                PdfReaderActivity.getInstance().onViewChanged();
            }
        }catch(Exception e){

        }
    }

    @Override
    public ContextMenuController getContextMenuController() {
        try{
            return (PdfReaderActivity.getInstance() != null) ? PdfReaderActivity.getInstance().getContextMenuController() : null;
        }catch(Exception e){
            return null;
        }
    }

    @Override
    public void onContextMenuRequested(ContextMenuController.ContextMenuRequest cm, boolean selectedText) {

    }

    @Override
    public boolean saveAnnotations(List<Annotation> newAnnotations) {
        try{
           return PdfReaderActivity.getInstance() != null ? PdfReaderActivity.getInstance().saveAnnotations(newAnnotations) : false;
        }catch(Exception e){
        }
        return false;
    }
    @Override
    public boolean updateAnnotations(List<Annotation> newAnnotations, String id) {
        try{
           return PdfReaderActivity.getInstance() != null ? PdfReaderActivity.getInstance().updateAnnotations(newAnnotations, id) : false;
        }catch(Exception e){
        }
        return false;
    }


    @Override
    public List<Annotation> getAnnotations(int idx) {
        // Retries the store lookup on each call until it succeeds, covering fragments built before
        // the activity instance existed; until then it returns null.
        if(pageSource == null && PdfReaderActivity.getInstance() != null) pageSource = PdfReaderActivity.getInstance().getAnnotationStore();
        return pageSource == null ? null : pageSource.getAnnotations(idx);
    }

    @Override
    public boolean isDisplayReady() {
        try{
            if(PdfReaderActivity.getInstance() != null){
                // Readiness is checked for double-page or single-page display to match the active
                // mode; without an activity the display is never ready.
                return (PdfReaderActivity.getInstance().isDoublePageMode() ? PdfReaderActivity.getInstance().isDoublePageReady() : PdfReaderActivity.getInstance().isSinglePageReady());
            }
        }catch(Exception e){
        }
        return false;
    }

    public void resetView(){
        if(pdfView != null){
            pdfView.reset();
        }
    }

    public void recycleView(){
        if(pdfView != null){
            pdfView.recycle();
        }
    }

}
