/*
 * Builds a three-column merge screen: a fresh result template is seeded from the target, and the
 * catalog is turned into a column of rows, dividers and labels. Catalog entries that are classes
 * become MergeableDataVC rows wired to source, target and result. Null entries become dividers,
 * and any other entry becomes a text label. One shared merge operation cycles through the two
 * header buttons, is pushed to every row, and any row's action refreshes all rows.
 * buildContent_Initial must run before bumpActiveOp, because it creates the button bundle that the
 * bump updates.
 */
package com.calsatro.d20.dm.creature.merge.data;

import com.borland.jbcl.layout.VerticalFlowLayout;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.dm.DM;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public final class TriColumnMergeVC extends D20AbstractMVC {

	private static final Logger lg = Logger.getLogger(TriColumnMergeVC.class);

	public static final Color LINE_BG = LAF.Colors.withAlpha(Color.BLACK, 50);

	public static JComponent buildHorizontalLine() {
		return LAF.Area.horizontalDivider(LINE_BG);
	}

	private final CreatureTemplate _result;
	private final Object[] _vcs;

	private DecisionButtonVC.Bundle _bundle;
	private MergeOp _op;

	public TriColumnMergeVC(
			DM dm, CreatureTemplate source, CreatureTemplate target, 
			MergeOp initialOp) throws UserVisibleException {

		_result = new CreatureTemplate();
		
		// The result is seeded before the loop because every row is handed _result to write into.
		_result.mimic(target, dm.accessBinder_CreatureClass());
		
		Object[] datas = CatalogOfMergeables.build();
		_vcs = new Object[datas.length];
		
		// Controls striping. Consecutive rows that may be odd alternate, starting plain, so three
		// such rows give plain, odd, plain. A row that cannot be odd, or any non-class entry,
		// resets the run.
		boolean odd = false;
		for(int i=0;i<datas.length;i++)
			if(null != datas[i] && datas[i] instanceof Class)
			{
				MergeableDataVC vc = new MergeableDataVC(dm, azClazz(datas[i]), 
						source, target, _result, initialOp);
				
				if(vc.mayBeOdd())
				{
					if(odd)
						vc.makeOdd();
					
					odd = !odd;
				}
				else
					odd = false;
				
				_vcs[i] = vc;
			}
			else
			{
				// Non-class entries are kept as they are. A null becomes a divider and anything
				// else becomes a label, both in buildContent_Initial.
				_vcs[i] = datas[i];
				odd = false;
			}
		
		_op = initialOp;
	}

	private class RefreshAll implements ActionListener{
		@Override
		public void actionPerformed(ActionEvent e) {
			refreshAll();
		}
	}
	
	private void refreshAll() {
		for(final Object vc:_vcs)
			if(vc instanceof MergeableDataVC)
				((MergeableDataVC)vc).updateContent();
	}
	
	@SuppressWarnings("unchecked")
	public static Class<? extends MergeableData<? extends Object>> azClazz(
			Object o) {
		// This cast is unchecked, so a Class of the wrong type passes here and only fails later,
		// when it is used as a MergeableData class.
		final Class<? extends MergeableData<? extends Object>> clazz = (Class<? extends MergeableData<? extends Object>>)o;
		return clazz;
	}

	public CreatureTemplate peekResult() {
		return _result;
	}
	
	private abstract class ButtonVC extends DecisionButtonVC implements DecisionButtonVC.Operator{

		@Override
		public final MergeOp activeOp() {
			return _op;
		}

		@Override
		public final boolean allowMerge() {
			return true;
		}

		@Override
		public final void bumpActiveOp() {
			// The order matters. The new op is stored first, the icons read it through activeOp,
			// then every row gets it before the single refresh.
			_op = nextOp();
			_bundle.updateIcons();
			
			for(final Object vc:_vcs)
				if(vc instanceof MergeableDataVC)
					((MergeableDataVC)vc).pokeActiveOp(_op);
			
			refreshAll();
		}

		private MergeOp nextOp() {
			// Cycles Overwrite to Ignore, Ignore to Merge, and anything else back to Overwrite. A
			// null _op would throw here.
			switch(_op){
			case Overwrite:{
				return MergeOp.Ignore;
			}case Ignore:{
				return MergeOp.Merge;
			}default:
				return MergeOp.Overwrite;
			}
		}

		@Override
		protected Operator peekOperator() {
			return this;
		}
		
	}
	
	private class LButtonVC extends ButtonVC {

		@Override
		protected MergeOp determineOpToShow(boolean allowMerge) {
			// Under Overwrite the left button shows Equals, under Merge it shows Merge, and under
			// Ignore it shows no op.
			switch(_op){
			case Ignore:{
				return null;
			}case Merge:{
				return MergeOp.Merge;
			}default:
				return MergeOp.Equals;
			}
		}
		
	}
	
	private class RButtonVC extends ButtonVC {

		@Override
		protected MergeOp determineOpToShow(boolean allowMerge) {
			// Mirrors the left button: Equals under Ignore, Merge under Merge, and no op under
			// Overwrite.
			switch(_op){
			case Ignore:{
				return MergeOp.Equals;
			}case Merge:{
				return MergeOp.Merge;
			}default:
				return null;
			}
		}
		
	}
	
	@Override
	protected JComponent buildContent_Initial() {
		
		ButtonVC vcLeft = new LButtonVC();
		ButtonVC vcRight = new RButtonVC();
		// Both buttons share this bundle, and bumpActiveOp relies on it being set here.
		_bundle = new DecisionButtonVC.Bundle(vcLeft, vcRight);
		
		final JComponent area;
		{
			area = LAF.Area.clear(buildLayout());
			
			area.add(new TriColumnLayoutArea(
					"Incoming", vcLeft.buildView(), 
					"Result", vcRight.buildView(), 
					"Existing"));
			
			area.add(buildHorizontalLine());

			for (final Object vc : _vcs)
				if(vc instanceof MergeableDataVC)
					try {
						MergeableDataVC trueVc = (MergeableDataVC) vc;
						JComponent view = trueVc.buildView();
						// The view is built for every row, but only relevant rows are added, each
						// with its optional divider and title placed above it.
						if(trueVc.isRelevant())
						{
							if (trueVc.wantsDivider())
								area.add(buildHorizontalLine());
							
							String title = trueVc.peekTitle();
							if (null != title)
								area.add(buildLabelRow(title));

							area.add(view);
						}
					} catch (Exception e) {
						// A row that fails to build is logged and left out, so the rest of the
						// screen still appears.
						lg.error("Failed to build vc: "+vc, e);
					}
					else
					if(null == vc)
						area.add(buildHorizontalLine());
					else
						area.add(buildLabelRow(vc.toString()));
			
			// One listener instance serves every row. It is attached after all views exist, then a
			// first refresh fills in the content.
			RefreshAll refreshAll = new RefreshAll();

			for(final Object vc:_vcs)
				if(vc instanceof MergeableDataVC)
					((MergeableDataVC)vc).addActionListener(refreshAll);
			
			refreshAll();
		}
		
		JScrollPane sPane = LAF.Area.sPane(LAF.Area.Hugging.top(area), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		sPane.setBorder(null);
		return sPane;
	}
	
	public static JComponent buildLabelRow(String text) {
		return buildLabelRow(text, SwingConstants.CENTER);
	}

	public static JComponent buildLabelRow(String text, int alignment) {
		return D20LF.F.goItalic(LAF.Label.common(text, alignment, 11));
	}
	
	public static VerticalFlowLayout buildLayout() {
		VerticalFlowLayout layout = new VerticalFlowLayout();
		// A zero vertical gap keeps rows, labels and divider lines stacked with no space between
		// them.
		layout.setVgap(0);
		return layout;
	}

}
