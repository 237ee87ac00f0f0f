/*
 * Provides a file-chooser file system backed by a SharePoint client, reusing the S3 remote file
 * system base class for configuration, listener notification and shared state such as the
 * cancelled flag, home path and options. Listing runs through listFiles, which wraps listFilesRaw
 * in an optional retry loop and reports start and completion as TFileSystemEvents; find, search,
 * recursive delete and recursive copy are all built on that listing. Each server call first
 * obtains an initialized SharePointClient from the configuration and treats an HTTP status as
 * success or failure. Path helpers derive parents and top-folder checks by string slicing and
 * slash normalization, and abort() and cancelSearch() set flags that the retry and search loops
 * read.
 */
package landanix.core.naed.client.filechooser.sharepoint;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import landanix.core.naed.R;
import landanix.core.naed.client.core.ClientException;
import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystemEvent;
import landanix.core.naed.client.filechooser.local.LocalFileFilter;
import landanix.core.naed.client.filechooser.s3.S3RemoteTFileSystem;
import landanix.core.naed.client.s3design.AndroidS3Conf;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

/**
 * Inherits listener plumbing, configuration access and the cancelled, searchCancelled, home,
 * context, mimeTypes and simulateFolders fields from the S3 base class.
 */
public class SPRemoteTFileSystem extends S3RemoteTFileSystem {
	private static final String TAG = SPRemoteTFileSystem.class.getName();
		
	/**
	 * Listing that never throws: listFiles(parent, false) reports failures to the listener itself,
	 * so a failed listing reaches the caller as an empty list.
	 */
	public List<TFile> listFiles(TFile parentFolder) {
		List<TFile> result = new ArrayList<TFile>();
												
		try {
			result = listFiles(parentFolder, false);																					
		} catch(Exception ex) {
			// errors are already reported to the listener
		}
		
		return result;
	}

	/**
	 * Same listing, but the final failure is rethrown after being reported, so callers can tell an
	 * error from an empty folder.
	 */
	public List<TFile> listTFiles(TFile parentFolder) throws Exception {
		return listFiles(parentFolder, true);
	}

	/**
	 * Returns an empty list without any event when the folder or its path is null; otherwise
	 * LISTSTARTED is sent first and a single LISTCOMPLETED carries either success or the final
	 * error message.
	 */
	protected List<TFile> listFiles(TFile parentFolder, boolean throwException) throws Exception {
		boolean ok = false;
		// Clearing the flag here means abort() only affects a listing that is already running, not
		// the next one.
		cancelled = false;
		List<TFile> result = new ArrayList<TFile>();
												
		if(parentFolder!=null) {
			String parentStr = parentFolder.getAbsolutePath();
			if(parentStr!=null) {
				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTSTARTED, true, parentStr, parentFolder), false);		
				
				LogHelper.i(TAG, "List files (attempt="+getRetry()+"): "+parentStr);
				
				if(getRetry()>0) {
					int i = 0;
					// The bound is inclusive, so a retry count of 2 allows calls at i = 0, 1 and
					// 2, three attempts in all; the third failure makes i = 3 > 2 and is reported.
					while(!ok && i<=getRetry()) {
						try {
							result = listFilesRaw(parentFolder);
							
							notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, true, null, parentFolder), true);
							
							ok = true;
						} catch(Exception ex) {											
							i++;	
							
							// A failure is reported, and rethrown or ends the loop, only once the
							// attempts are used up or abort() has set cancelled. Earlier failures
							// are only logged.
							if(cancelled || i>getRetry()) {
								// Wrapper exceptions often carry no message of their own, so the
								// cause's message is used for the log and the event.
								String errMsg = ex.getMessage();
								if(errMsg==null && ex.getCause()!=null) {
									errMsg = ex.getCause().getMessage();
								}							
								LogHelper.e(TAG, errMsg, ex.getCause());
													
								notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, errMsg, parentFolder), true);
								
								if(throwException==true)
									throw ex;
								// Without rethrowing, the loop ends with result still holding the
								// empty list created above, because the failed listFilesRaw call
								// never assigned it.
								break;
							}
							
							
							LogHelper.i(TAG, "Attempt "+i+"/"+getRetry());
							// The delay is configured in seconds and converted to milliseconds; a
							// delay of 0 retries immediately.
							try {
								if(getRetryDelay()>0)
									Thread.sleep(getRetryDelay()*1000);
							} catch (InterruptedException e1) {
								LogHelper.e(TAG, e1.getMessage(), e1);										
								// An interrupt cancels the listing like abort() and stays set
								Thread.currentThread().interrupt();
								cancelled = true;
							}
						}
					}
				} else {
					// With no retries configured there is one attempt, and a failure is reported
					// and optionally rethrown just as the last retry would be.
					try {						
						result = listFilesRaw(parentFolder);
					} catch(Exception ex) {											
						String errMsg = ex.getMessage();
						if(errMsg==null && ex.getCause()!=null) {
							errMsg = ex.getCause().getMessage();
						}
							
						LogHelper.e(TAG, errMsg, ex.getCause());
															
						notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, errMsg, parentFolder), true);
						
						if(throwException==true)
							throw ex;						
					}	
					
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the client from the configured key id, key and bucket and initializes it on every
	 * call; each list, copy, delete and share operation below calls this anew.
	 */
	public SharePointClient getSharePointClient() throws Exception {
		AndroidS3Conf ec = getS3Conf();
    	SharePointClient result = ec.getSharePointClient(ec.getKeyId(), ec.getKey(), ec.getBucket());
    	result.initialize();
    	
    	return result;
	}

	/**
	 * The client expects folder paths wrapped in slashes, e.g. "Docs" becomes "/Docs/". Any client
	 * exception propagates to listFiles, which decides whether to retry.
	 */
	protected List<TFile> listFilesRaw(TFile parentFolder) throws Exception {
		List<TFile> result = new ArrayList<TFile>();
												
		if(parentFolder!=null) {
			String parentStr = parentFolder.getAbsolutePath();
			if(parentStr!=null) {
				if(!parentStr.startsWith("/")) parentStr = "/"+parentStr;
				if(!parentStr.endsWith("/")) parentStr = parentStr+"/";
				
				result = getSharePointClient().listObjects(parentStr);
			}
		}
		
		return result;
	}

	/**
	 * Only stops searchFolder between entries; searchFiles clears the flag again at its start.
	 */
	public void cancelSearch() {
		searchCancelled = true;
	}

	/**
	 * Because the non-throwing listFiles is used, a listing error looks the same as a missing
	 * file: null. Matching is exact and case-sensitive, and the first match wins.
	 */
	public TFile findFile(TFile parentFolder, String fileName) {
		TFile result = null;
		
		List<TFile> files = listFiles(parentFolder);
		if(files!=null && files.size()>0) {
			for(TFile file : files) {
				if(file.getName().equals(fileName)) {
					result = file;
					break;
				}
			}			
		}
		
		return result;
	}
	
	/**
	 * Returns null for a null folder or a plain file, otherwise a list that may be empty. Folders
	 * in external form get the started and completed events but no search, so their result stays
	 * empty.
	 */
	public List<TFile> searchFiles(TFile parentFolder, String mimeType, String fileName, boolean recursive, String owner, List pageIds, String visibility) {
		searchCancelled = false;
		List<TFile> result = null;
				
		// type 0 is a plain file, which cannot be searched
		if(parentFolder!=null && parentFolder.getType()!=0) {			
			result = new ArrayList<TFile>();				
			String parentStr = parentFolder.getAbsolutePath();
			if(parentStr!=null) {								
				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHSTARTED, true, parentStr, parentFolder), false);				
				
				if(!parentFolder.isExternalForm()) { //execute local file system comprehensive search
					LocalFileFilter localFilter = new LocalFileFilter();
					localFilter.setIncludeDirectories(recursive);
					localFilter.setRegExp(fileName);
					localFilter.setMimeType(mimeType);
					
					searchFolder(result, parentFolder, localFilter, recursive);
				}
				
				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHCOMPLETED, true, parentStr, parentFolder), true);
			}
		}
		
		return result;
	}
	

	/**
	 * Depth-first walk over the listed entries; it stops between entries once searchCancelled is
	 * set. The casts require listObjects to return SPRemoteTFile instances.
	 */
	private void searchFolder(List<TFile> result, TFile parent, LocalFileFilter localFilter, boolean recursive) {
		List<TFile> files = listFiles(parent);
		if(files!=null && files.size()>0) {
			for(int i=0; i<files.size() && !searchCancelled; i++) {
				TFile f = files.get(i);
				// Each entry is tagged with the configuration's current alias before the filter
				// sees it.
				if(this.getS3Conf()!=null) {
					((SPRemoteTFile)  f).setExt(this.getS3Conf().getCurrentAlias());
    			}
				
				if(localFilter.accept(f)) {
					// Accepted folders are never added to the result; they are only descended
					// into, and only when recursive is set.
					if(f.getType()==1) {
						if(recursive) {
							searchFolder(result, f, localFilter, recursive);
						}
					} else {
		    			// Mime type and icon are filled in here because the listing alone does not
		    			// set them on files.
		    			String mm = mimeTypes.getContentTypeFor(f.getName());
		    			((SPRemoteTFile)f).setMimeType(mm);
		    			((SPRemoteTFile)f).setIcon(mimeTypes.getIconFor(f.getMimeType()));
		    							    			
		    			// The mime filter is a prefix match, so a filter of "image/" keeps
		    			// "image/png"; a file whose type cannot be determined is dropped whenever
		    			// a filter is set.
		    			if(localFilter.getMimeType()!=null && localFilter.getMimeType().length()>0) {
		    				if(mm!=null && mm.length()>0) {
		    					if(mm.startsWith(localFilter.getMimeType())) result.add(f);
		    				}		    					
		    			} else {
		    				result.add(f);
		    			}
					}
				}
			}
		}
	}

	/**
	 * Returns a type 3 pseudo-entry carrying the folder's own path, labelled with the localized up
	 * label and -1 for both numeric fields.
	 */
	public TFile getUpDirectory(TFile parentFolder) {
		return parentFolder!=null ? new SPRemoteTFile(parentFolder.getAbsolutePath(), context.getResources().getString(R.string.browser_up_label), -1L, -1L, 3) : null;
	}	
	
	
    /**
     * Both paths are wrapped in slashes and compared ignoring case, so an OPTION_TOPFOLDER of
     * "Docs" matches a folder "/docs". A missing or empty option always yields false.
     */
    public boolean isTopDirectory(TFile parent) {
    	boolean result = false;
    	if(parent!=null) {
    		String initialFolder = (String) getOptions().get("OPTION_TOPFOLDER");
    		String parentFolderName = parent.getAbsolutePath();
    		
    		if(initialFolder!=null && initialFolder.length()>0 && parentFolderName!=null && parentFolderName.length()>0) {
    			if(!parentFolderName.startsWith("/")) parentFolderName = "/"+parentFolderName;
    			if(!parentFolderName.endsWith("/")) parentFolderName = parentFolderName+"/";
    			
    			if(!initialFolder.startsWith("/")) initialFolder = "/"+initialFolder;
    			if(!initialFolder.endsWith("/")) initialFolder = initialFolder+"/";
    			    			
    			if(initialFolder.equalsIgnoreCase(parentFolderName)) result = true;
    		}

    	}
    	
    	return result;
    }

    
    /**
     * directory must be non-null. The top folder option is used as given, with a case-sensitive
     * prefix match, and "/" is returned when nothing is left after removing it.
     */
    public String filterTopDirectory(TFile directory) {
		String result = "/";
		String parentStr = directory.getAbsolutePath()+"/";
		parentStr = Conf.normalizeRemotePath(parentStr);
		
		String topFolder = (String) getOptions().get("OPTION_TOPFOLDER");
		if(topFolder!=null && topFolder.length()>0 && parentStr!=null && parentStr.length()>0) {
			if(parentStr.startsWith(topFolder)) {
				parentStr = parentStr.substring(topFolder.length(), parentStr.length());
				if(parentStr.length()==0)
					return result;
			}
		}

		result = parentStr;
		
		return result;
    }	 

	public TFile getHomeDirectory() {
		return getDefaultDirectory();
	}
	
	/**
	 * Normalizes home in place, turning null into "/" and adding a leading slash, so later
	 * comparisons in getParent see the normalized value once this has run.
	 */
	public TFile getDefaultDirectory() {
		if(home==null) {
			home = "/";
		} else {
			if(!home.startsWith("/"))
				home = "/"+home;
		}
		
		return new SPRemoteTFile(home, "/", -1L, -1L, 1);
	}

	/**
	 * Derives the parent by slicing the path: "/a/b/c/" loses its trailing slash to give "/a/b/c",
	 * is cut at the last slash to "/a/b", and the name becomes "b". "/a" is cut to "" and then
	 * becomes "/" with an empty name.
	 */
	public TFile getParent(TFile dir) {
		TFile result = null;
		String parentPath = null;
		String parentName = null;
		
		if(dir!=null) {
			String filePath = dir.getAbsolutePath();
			if(filePath!=null) {
				// For the root or the home folder, parentPath stays null, so the returned file has
				// a null path and an empty name.
				if(filePath.equals("/") || filePath.equals(home)) {
					parentName = "";
				} else {			
					if(filePath.endsWith("/")) {
						parentPath = filePath.substring(0, filePath.length()-1);
					} else {
						parentPath = filePath;
					}
					int lastNameIdx = parentPath.lastIndexOf("/");
					if(lastNameIdx>=0) {
						parentPath = parentPath.substring(0, lastNameIdx);
						
						lastNameIdx = parentPath.lastIndexOf("/");
						if(lastNameIdx>=0)
							parentName = parentPath.substring(lastNameIdx+1, parentPath.length());
						else
							parentName = "";
						
						if(parentPath.equals("")) parentPath = "/";
					} else {
						parentName = "";
					}
				}
				// The parent inherits the child's ext so it keeps pointing at the same alias.
				result = new SPRemoteTFile(parentPath, parentName, -1L, -1L, 1);
				((SPRemoteTFile)result).setExt(dir.getExt());
			}
		}
					
		return result;
	}	
	
	public boolean disconnect() {
		return false;
	}
	
	/**
	 * A trailing slash marks the path as a folder before the configuration normalizes it. Only
	 * HTTP 200 counts as created, and each outcome is sent to the listener.
	 */
	public boolean mkDir(TFile dir) {
		boolean created = false;
		
		if(dir!=null) {
			String parentFileStr = dir.getAbsolutePath();
												
            if(parentFileStr!=null) {
	                try {
	                	if(!parentFileStr.endsWith("/")) parentFileStr = parentFileStr+"/";
	                	
	                	int ret = getSharePointClient().makeDir(getS3Conf().normalizePath(parentFileStr)); 
	
	                	if (ret == HttpURLConnection.HTTP_OK) {
	                    	created = true;
	            			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, true, null, dir), false);	
	                    	
	                    	created = true;
	                	} else {
	        				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, false, "failure", dir), true);	
	                	}
	                } catch(Exception ex) {
	                	LogHelper.e(TAG, ex.getMessage(), ex);
	                	
	        			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, false, ex.getMessage(), dir), true);
	                }
           }           
		}
		
		return created;
	}
	
	/**
	 * Only the names are compared, so renaming to the same name returns false without a server
	 * call. Failures are only logged; no listener event is sent either way.
	 */
	public boolean rename(TFile source, TFile target) {
		boolean result = false;
		
		if(source!=null && target!=null) {
			String sourceStr = source.getName();
			String targetStr = target.getName();
			
	           if(!sourceStr.equals(targetStr)) {
	                try {
	                	int ret = getSharePointClient().renameDir(source, target);
	                	if (ret == HttpURLConnection.HTTP_OK) {
	                    	result = true;
	                	}
	                } catch(Exception ex) {
	                	LogHelper.e(TAG, ex.getMessage(), ex);
	                	
	                }
	           }	
		}
		
		return result;
	}
	


	/**
	 * Type 0 is deleted directly and type 1 either recursively or as a single object; any other
	 * type, such as the type 3 up entry, returns false.
	 */
	public boolean delete(TFile fileOrDirectory, boolean recursive, int delay) {
		boolean result = false;
		
		if(fileOrDirectory!=null) {
			String fileName = fileOrDirectory.getAbsolutePath();
			if(fileName!=null) {
				// type 0 is a file, type 1 a folder
				if(fileOrDirectory.getType()==0) {
					result = deleteObject(fileOrDirectory);
				} else if(fileOrDirectory.getType()==1) {
					if(recursive) {	
						result = recurseDelete(fileOrDirectory);
					} else {
						result = deleteObject(fileOrDirectory);
					}
				}				
			}
		}
		
		return result;		
	}
	
	/**
	 * Both HTTP 200 and 204 count as a successful delete.
	 */
	private boolean deleteObject(TFile fileOrDirectory) {
		boolean result = false;
		
                 try {
                	 	int ret = getSharePointClient().delete(fileOrDirectory);           
         	            if (ret == HttpURLConnection.HTTP_NO_CONTENT || ret == HttpURLConnection.HTTP_OK) {	
         	            	result = true;
     	        			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, true, null, fileOrDirectory), false);
         	            } else {
         	                notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, false, "failure", fileOrDirectory), true);
         	            }						
                 } catch(Exception ex) {
                	 	LogHelper.e(TAG, ex.getMessage(), ex);
                    
             			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, false, ex.getMessage(), fileOrDirectory), true);
                 }
		
		return result;
	}
	
	/**
	 * Children are deleted before their folder. The returned value is the result of the folder's
	 * own delete, since that assignment comes last. If the listing fails, children is empty and
	 * only the folder delete is attempted.
	 */
	private boolean recurseDelete(TFile fileOrFolder) {
		boolean result = false;
		
		if(fileOrFolder!=null) {
			List<TFile> children = listFiles(fileOrFolder);
			if(children!=null && children.size()>0) {
				for(TFile tfile : children) {
					if(tfile.getType()==1) {
						result = recurseDelete(tfile);
					} else if(tfile.getType()==0) {
						result = delete(tfile, false, 0);
					}
				}
			}					
			
			result = delete(fileOrFolder, false, 0);
		}
		
		return result;
	}	

	/**
	 * Each call flips simulateFolders and returns the default directory.
	 */
	public Object ext(TFile params) {
		this.simulateFolders = !simulateFolders;
		return getDefaultDirectory();
	}
	
	/***** STUBBED METHODS *****/

	public boolean chmod(TFile dir, Object attributes) {return false;}


	public InputStream getInputStream(TFile source) throws FileNotFoundException {return null;}
		
	public OutputStream getOutputStream(TFile target, String dropFileTag) throws FileNotFoundException {return null;}
	
	/**
	 * The listed option codes return false and every other code returns true.
	 */
	public boolean isSupported(int option) {
		boolean result = false;
		switch(option) {
			case 0:
			case 1:
			case 3:
			case 5:
			case 8:
			case 9:
			case 10:
			case 12:
			case 15:
			case 16:
			case 18:
				result = false;
				break;
			default:
				result = true;
		}
		
		return result;
	}	

	
	/**
	 * Files go through copyFile and folders through recurseCopy, both with renaming on, so
	 * clashing names get "Copy" prefixes.
	 */
	public boolean copy(TFile source, TFile target) {
		boolean result = false;
		
		if(source!=null && target!=null) {
			String sourceStr = source.getAbsolutePath();
			String targetStr = target.getAbsolutePath();
			
			if(sourceStr!=null && targetStr!=null) {
				if(source.getType()==0) {
					result = copyFile(source, target, true);								
				} else if(source.getType()==1) {
					result = recurseCopy(source, target, true);
				}
			}
		}
		
		return result;
	}	
	
	/**
	 * getUniqueFile also creates the destination folder on the server before the children are
	 * copied into it. The result reflects only the last child copied, or the mkDir for an empty
	 * folder.
	 */
	private boolean recurseCopy(TFile source, TFile target, boolean rename) {
		boolean result = false;
		
		if(source!=null && target!=null) {				
			TFile dest = getUniqueFile(target, source.getName(), source.getMimeType(), true, rename);
				
			List<TFile> children = listFiles(source);
			
			if(children!=null) {
			
				if(children.size()>0) {
					for(TFile tfile : children) {
						if(tfile.getType()==1) {
							result = recurseCopy(tfile, dest, rename);						
						} else if(tfile.getType()==0) {
							result = copyFile(tfile, dest, rename);
						}																		
					}
				} else {
					result = this.mkDir(dest);
				}	
			}																		
						
		}	
		
		return result;
	}		
	
	/**
	 * With renaming on, an existing "a.txt" leads to "Copy - a.txt", then "Copy (1) - a.txt",
	 * "Copy (2) - a.txt" and so on; each check lists dir again through findFile.
	 */
	private TFile getUniqueFile(TFile dir, String source, String mimeType, boolean isFolder, boolean rename) {
		SPRemoteTFile result = null;
		String uniqueName = source;

		if(dir!=null && source!=null) {
			int nameCount = 0;
			if(rename==true) {
				while(findFile(dir, uniqueName)!=null) {
					String prefix = (nameCount>0) ? "Copy ("+nameCount+")" : "Copy";
					uniqueName = prefix + " - " + source;	
					nameCount++;
				}
			}
			if(isFolder) {
				// Folder targets are created immediately; file targets are only described and are
				// written later by the copy.
				result = new SPRemoteTFile(Conf.normalizeRemotePath(dir.getAbsolutePath()+"/"+uniqueName), uniqueName, 1L, -1L, 1);	
				this.mkDir(result);
			} else {				
				result = new SPRemoteTFile(Conf.normalizeRemotePath(dir.getAbsolutePath()+"/"+uniqueName), uniqueName, 1L, -1L, 0, -1, false, mimeType);
			}
		}		
		
		return result;
	}
	
	private boolean copyFile(TFile source, TFile target, boolean rename) {
		boolean result = false;
		
		TFile uniqueFile = null;
		// Targets of type 1, 2 or 3 are treated as containers, and the source name is placed under
		// them; any other target is taken as a full file path, and its name is placed in its
		// parent.
		if(target.getType()==1 || target.getType()==3 || target.getType()==2) {
			uniqueFile = getUniqueFile(target, source.getName(), source.getMimeType(), false, rename);		                    		
		} else {
			uniqueFile = getUniqueFile(getParent(target), target.getName(), target.getMimeType(), false, rename);
		}
		
		result = copyUniqueFile(source, uniqueFile);
		
		return result;
	}
	
	/**
	 * Only HTTP 200 counts as success. A successful copy sends no listener event, while failures
	 * send a COPY event naming the source.
	 */
	public boolean copyUniqueFile(TFile source, TFile target) {
		boolean result = false;
		
		if(source!=null && target!=null) {
			String sourceStr = source.getAbsolutePath();
			String targetStr = target.getAbsolutePath();
			
			if(sourceStr!=null && targetStr!=null) {

                try {
                	// A folder source keeps its trailing slash on the target so the client sees
                	// both as folders.
                	if(sourceStr.endsWith("/") && !targetStr.endsWith("/")) targetStr = targetStr+"/";
                	
                	String dest = targetStr;
                	// Copying a file onto a folder-like target (type 1 or 3) appends the source
                	// name, e.g. "/a.txt" onto "/Docs" gives "/Docs/a.txt" after normalization.
                	if(source.getType()==0 && (target.getType()==1 || target.getType()==3)) {		
                		dest = Conf.normalizeRemotePath(targetStr+"/"+source.getName());
                	}
                	
                	int ret = getSharePointClient().copy(sourceStr, dest);
                	if (ret == HttpURLConnection.HTTP_OK) {
                    	result = true;
                	} else {
        				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, false, "failure", source), true);	
                	}
                } catch(Exception ex) {
                	LogHelper.e(TAG, ex.getMessage(), ex);
                	
        			notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, false, ex.getMessage(), source), true);
                }
			}
		}
		
		return result;
	}
	
	/**
	 * Null paths are skipped, so the result can be shorter than the input.
	 */
	public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> list) {
		ArrayList<TFile> result = new ArrayList<TFile>();
		
		if(list!=null) {
			for(String absPath : list) {
				TFile tfile = convertAbsolutePathToTFile(absPath);
				if(tfile!=null) result.add(tfile);
			}
		}
		
		return result;
	}		
	
	/**
	 * The name is the text after the last slash: "/a/b" gives "b" and "/a/" gives "". Every result
	 * is typed as a folder (1) with -1 for both numeric fields.
	 */
	public TFile convertAbsolutePathToTFile(String absPath) {
		TFile result = null;
		
		if(absPath!=null) {
			String name = "";			
			int lastNameIdx = absPath.lastIndexOf("/");
			if(lastNameIdx>=0)
				name = absPath.substring(lastNameIdx+1, absPath.length());
			
			result = new SPRemoteTFile(absPath, name, -1L, -1L, 1);
		}				
		
		return result;
	}
	
	/**
	 * Read by the retry loop in listFiles, which ends with a failure report after the current
	 * attempt; the next listFiles call clears it.
	 */
	public boolean abort() {
		this.cancelled = true;
		return cancelled;
	}

	/**
	 * Creates share objects for the given files.
	 * @param params the expiration date of the shares
	 */	
	public Object share(List<TFile> shares, Object params) {
		// Returns null for a null or empty list; otherwise the list holds one share object per
		// type 0 file, and only when params is a Date. Files whose share call throws are logged
		// and left out.
		Object result = null;
				
		if(shares!=null && shares.size()>0) {
			result = new ArrayList<Object>();
			for(TFile tfile : shares) {
				if(tfile.getType()==0) {								
    			
					if(params!=null) {
						if(params instanceof Date) {
							Date expiration = ((Date)params);
							LogHelper.d(TAG, "Expiration:"+expiration.toLocaleString());
				
							try {								
								Object o = getSharePointClient().getShareObject(tfile.getAbsolutePath(), expiration);
								((ArrayList<Object>) result).add(o);
							} catch(Exception ex) {
								LogHelper.e(TAG, ex.getMessage(), ex);
								
							}				
						}
					}
				}
			}
		}		
		
		return result;
	}
	
	public Object unshare(List<TFile> shares, Object params) {
		return null;
	}	
	
	/**
	 * Toggles the exclusion of the given files from sync.
	 * @param shares
	 */
	public Object toggleExcludeSync(List<TFile> shares) {
		// Each non-empty path is toggled in the configuration's remote sync-exclude set, so
		// calling this twice with the same files restores the original state.
		if(shares!=null && shares.size()>0 && this.getS3Conf()!=null) {
			AndroidS3Conf s3 = this.getS3Conf();
						
			for(TFile tfile : shares) {
				String path = tfile.getAbsolutePath();
				if(path!=null && path.length()>0) {
					
					s3.toogleExcludeSync(s3.getSyncExcludeRemoteDirectory(), path);
				}
			}
						
			// Preferences are saved once after all toggles.
			if(this.context!=null) {
				s3.save(this.context.getSharedPreferences("landanix", Context.MODE_PRIVATE));
			}
		}
		
		return null;
	}	
	
	/***** STUBBED METHODS *****/	
	
	public void begin() {}	
	
    public void cancel() {}
		
	public List<TFile> listRoots() {
		return null;
	}	
	
	public Object execute() throws ClientException {
		return null;
	}
	
	public void setExt(String ext) {}
    
    public TFile createEmptyFile(TFile parentFile, String name) throws FileNotFoundException {return null;}
	
	public Object custom(TFile params, String key) {return null;}
	
	public void setCustom(String objectStr) {}
	
	public byte[] upload(TFile dest, HashMap params, URL url, String token) throws ClientException {return null;}	
	
    public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> list) {
		return null;
	}
}
