/*
 * Keeps a text field that holds an image URL, next to an Upload button. Choosing a file with the
 * button, or dropping one onto the field, pushes that file to remote storage and then fills the
 * field with the address it was pushed to. A Provider supplies the blocker used for dialogs and
 * progress, plus the remote folder and file name. These values are read at upload time, not at
 * construction. Uploads run in UploadTask, a BlockerControl subclass whose work method pushes the
 * file and then writes the URL back into the shared text field.
 */
package com.calsatro.d20.common.live.content.manage;

import com.evrenix.common.FileCommon;
import com.calsatro.common.util.Stoppable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.lf.FileChooserFactory;
import com.calsatro.d20.common.lf.FileDropper;
import com.calsatro.d20.common.lf.mvc.D20AbstractMVC;
import com.calsatro.d20.common.util.Pusher;
import com.calsatro.d20.laf.BlockerControl;
import com.calsatro.d20.laf.BlockerView;
import com.lorbenix.common.control.exception.UserCancelledException;
import com.lorbenix.common.control.exception.UserVisibleException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

public class ImageURLWithUploadVC extends D20AbstractMVC{

  private static final Logger lg = Logger.getLogger( ImageURLWithUploadVC.class );

  /**
   * Implementations may throw UserCancelledException from peekRemoteName; UploadTask swallows it
   * and uploads nothing.
   */
  public static interface Provider{
    BlockerView peekBlocker();
    String peekRemotePath();
        String peekRemoteName() throws UserCancelledException;
  }

    /**
     * Fixed-value Provider that returns the three values given to its constructor and never throws
     * from peekRemoteName.
     */
    public static class TrivalProvider implements Provider{

        private final String _remotePath;
        private final String _remoteName;
        private final BlockerView _blocker;

        public TrivalProvider( BlockerView blocker, String remotePath, String remoteName ){
            _blocker = blocker;
            _remotePath = remotePath;
            _remoteName = remoteName;
        }

        public final BlockerView peekBlocker(){
          return _blocker;
        }

        public final String peekRemotePath(){
          return _remotePath;
        }

          @Override
          public final String peekRemoteName(){
              return _remoteName;
          }
    }

  private final Provider _provider;
  private final JTextField _textImageUrl;

  public ImageURLWithUploadVC(Provider provider){
    _provider = provider;
    _textImageUrl = D20LF.T.field( "", 14 );
  }

  private class UploadAction extends AbstractAction{
    UploadAction() {
      super( "Upload..." );
      putValue( SHORT_DESCRIPTION, "Choose an image file to upload or drag and drop a file in the text field" );
    }

    public void actionPerformed(ActionEvent e){
      try {
        // A null result means no file was picked, and a cancel from the chooser lands in the catch
        // below; in both cases nothing is uploaded.
        File file = FileChooserFactory.showBasicOpenChooser( _provider.peekBlocker(), null );
        if( null!=file )
          new UploadTask( file );
      }
      catch( UserCancelledException uce ){
        //Swallow
      }
    }
  }

  private class UploadTask extends BlockerControl{
    private final File _file;

    UploadTask( File file ) {
      super( UploadTask.class, "Uploading...", _provider.peekBlocker() );
      _file = file;
      // Called only after _file is assigned, so the work it starts sees the chosen file.
      startThread();
    }

    protected void work(){
        Stoppable stopper = new Stoppable();

      try {
        // The remote name is the provider's name with the local file's extension appended after a
        // dot. It is read here, once per upload, so the provider can cancel by throwing.
        String remoteName = _provider.peekRemoteName() + "." + FileCommon.getExtension(_file);
        // Uploads always go under the mp/ folder, so a provider path of abc becomes mp/abc; the
        // same string is reused to build the URL below.
        String remotePath = "mp/" + _provider.peekRemotePath();

        // Files over 1,000,000 bytes need confirmation: a 1,500,000-byte file shows the prompt,
        // and declining returns before anything is pushed.
        if (_file.length() > 1000000L && !D20LF.Dlg.showConfirmation(_provider.peekBlocker(), "This is a large file. Are you sure?"))
          return;

        lg.debug("Pushing: ");
        Pusher.push( remotePath, _file, remoteName, _provider.peekBlocker(), stopper );
        // Only reached when push returns without throwing, so the field is changed only after a
        // push that did not fail.
        _textImageUrl.setText( "https://content.example/" + remotePath + "/" + remoteName );
      }
      catch( UserVisibleException uve ){
        D20LF.Dlg.showError( _provider.peekBlocker(), uve );
      }
      catch( UserCancelledException uce ){
        //Swallow
      }
    }
  }

    public JTextField peekText(){
      return _textImageUrl;
    }

	@Override
  	protected JComponent buildContent_Initial() {
		// The dropper is bound to the text field, so files dropped onto the field go straight to
		// the upload handling below.
		new FileDropper( _textImageUrl ) {

			@Override
                        protected void handleDrop( List<File> files ) throws Exception {
				// Several files are refused outright rather than uploading just the first.
				if( files.size() > 1 ) {
                    D20LF.Dlg.showError( _provider.peekBlocker(), "Please drag a single file" );
                                        return;
                                }

                                File file = files.get( 0 );
				// Unlike the Upload button, a drop asks for confirmation before uploading, and
				// directories are rejected with an error.
				if( file.isFile() ) {
					if( D20LF.Dlg.showConfirmation( _provider.peekBlocker(), "Upload the file?\n" + file ) )
						new UploadTask( file );
                                } else {
                                        D20LF.Dlg.showError( _provider.peekBlocker(), "You dragged a Directory; however, only a file is allowed here." );
                                }

			}
		};

    JComponent area = LAF.Area.clear();
    area.add( _textImageUrl, BorderLayout.CENTER );
    area.add( LAF.Button.alternateSmall( new UploadAction() ), BorderLayout.EAST );
    return area;
	}
}
