package com.ralvavia.temp_extraction.plugin.feature.util.file;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.log4j.Logger;

/**
 * monitor directory changes
 * spawn into its own thread and add functions on delete, add, modify 
 *
 */
public class DirectoryChangesMonitor implements Runnable {

	private static final Logger lg = Logger.getLogger(DirectoryChangesMonitor.class); 
	
	private Path path;
	/**
	 * Each callback is optional. An event whose callback is unset is only logged.
	 */
	private Optional<Function<Path, ?>> onDelete = Optional.empty();	
	private Optional<Function<Path, ?>> onCreate = Optional.empty();
	private Optional<Function<Path, ?>> onUpdate = Optional.empty();
	
	public DirectoryChangesMonitor(Path path) {
		this.path = path;
	}
	
	public void setOnCreate(Function<Path, ?> onCreate) {
		this.onCreate = Optional.of(onCreate);
	}
	
	public void setOnDelete(Function<Path, ?> onDelete) {
		this.onDelete = Optional.of(onDelete);
	}
	
	public void setOnUpdate(Function<Path, ?> onUpdate) {
		this.onUpdate = Optional.of(onUpdate);
	}
	
	/**
	 * Dispatches one event by its kind. OVERFLOW and any other kind match no branch, so they get
	 * no log line and no callback.
	 */
	private void printEvent(WatchEvent<?> event) {
	   	WatchEvent.Kind<?> kind = event.kind();
			if (kind.equals(StandardWatchEventKinds.ENTRY_CREATE)){
				// The context is the entry's path relative to the watched directory, not an
				// absolute path.
				Path pathCreated = (Path)event.context();
				lg.info("Entry created:" + pathCreated);
				apply(onCreate, pathCreated);
			}else if (kind.equals(StandardWatchEventKinds.ENTRY_DELETE)){
				Path pathDeleted = (Path)event.context();
				lg.info("Entry deleted:" + pathDeleted);
				apply(onDelete, pathDeleted);
			}else if (kind.equals(StandardWatchEventKinds.ENTRY_MODIFY)){
				Path pathModified = (Path)event.context();
				lg.info("Entry modified:"+ pathModified);
				apply(onUpdate, pathModified);
			}
    	                        
	}
	
	/**
	 * The callback receives only the file name, and its return value is discarded.
	 */
	private void apply(Optional<Function<Path, ?>> optional, Path path) {
		if(optional.isPresent()) 
			optional.get().apply(path.getFileName());
	}

	@Override
    public void run() {
        // Blocks the calling thread until the key becomes invalid or the thread is interrupted, so
        // start it on its own thread.
			//we obtain the file system of the Path
        try (WatchService watchService = path.getFileSystem().newWatchService()) {

            //register this path for create, modify and delete events
            path.register
            	(
                    watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE
        		);
            
            WatchKey watchKey;
            while(true)
            {
                // take() blocks until events arrive. An interrupt exits through the catch below.
                watchKey = watchService.take();
                
                List<WatchEvent<?>> events = watchKey.pollEvents();
                for(WatchEvent<?> event : events){
                	printEvent(event);
                }
                
            	// The key must be reset after each batch or it delivers no further events. false
            	// means the directory can no longer be watched, for example after it was deleted.
            	boolean valid = watchKey.reset();
                if(!valid)
                {
                	lg.info("No longer valid");
                    break;
                }
            }
            
            watchKey.cancel();
            watchService.close();
            
        } catch (InterruptedException ex) {
        	lg.info("interrupted. Goodbye");
        } catch (IOException ex) {
        	lg.error(ex);
        }

    }

}
