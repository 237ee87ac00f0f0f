/*
 * Provides the shared base for transfer controllers: it holds the transfer configuration, builds
 * the list of source files to send, packs files or folders into zip or gzip archives, computes
 * CRC32 or MD5 checksums over a file or its prefix, derives target names from templates or
 * overwrite modes, and notifies six listener lists of progress. A caller sets the fields through
 * setters, calls setRawConf and setFileSystemSource, and then calls init() before
 * getAllowedSourceFiles, isAllowed or compress, because init builds the file filters that those
 * methods read. The source file system does all listing, reading, deleting and archive writing.
 * Subclasses supply begin, execute and cancel and drive the transfer itself.
 */
package landanix.core.naed.client.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import landanix.core.naed.client.filechooser.TFile;
import landanix.core.naed.client.filechooser.TFileSystem;
import landanix.core.naed.client.filechooser.local.LocalTFile;
import landanix.core.naed.client.util.Conf;
import landanix.core.naed.client.util.LogHelper;

public abstract class AbstractTransferController implements TransferController{

	/**
	 * Only sourceFS is used in this class, including for writing and deleting archives; targetFS
	 * is stored for subclasses.
	 */
	protected TFileSystem sourceFS, targetFS;
	/**
	 * Subclasses set this flag; this class only reports it through isTransferCancelled.
	 */
	protected boolean transferCancelled;
	
	private static final String TAG = AbstractTransferController.class.getName();
	/**
	 * Six raw listener lists, created in the constructor and never replaced, so the getters below
	 * never return null.
	 */
	private ArrayList tlisteners, slisteners, clisteners, flisteners, plisteners, cslisteners;
	private List<TFile> source;
	private List target;
	private URL serverurl;
	private String tmpDir, policy, template, overwrite, resume, authentication, hidden, ziponfly, username, password, filterimpl, zipignorelist,whitelist,blacklist, zipfolder, paramFile, rootdir;
	/**
	 * A value of -1 means "not set": maxfiles and maxdepth then impose no limit, chunksize
	 * disables chunking, and zipmaxsize is only checked when positive.
	 */
	private long maxsize, minsize, maxfiles, maxdepth, chunksize, zipmaxsize, timeout, resumeOffset;
	private int retrycount, retrydelay,status;
	private HashMap parameters;
	private String encoding;
	private TransferFilter filter;
	private Object ext;
	private TFile rootFolder;
	private boolean threaded = true;

	private Conf rawconf;
	
	private TransferFileFilter tff, zipff;

	/**
	 * This field is static, so a buffersize read by any controller's init() changes the buffer for
	 * every instance.
	 */
	public static int BUFFERSIZE = 4096;
	
	public static String ZIPEXTENSION = "zip";
	public static String GZIPEXTENSION = "gz";
	
	/**
	 * Gives every limit the -1 "unset" value and creates empty listener lists. Strings default to
	 * null, except encoding (ISO-8859-1) and paramFile ("uploadfile").
	 */
	public AbstractTransferController()
	{
		source=target=null;
		serverurl=null;
		filterimpl=tmpDir=policy=template=overwrite=resume=authentication=hidden=ziponfly=username=password=filterimpl=null;
		filter=null;
		
		maxsize=minsize=maxfiles=maxdepth=chunksize=timeout=-1;
		retrycount=0; retrydelay=2;
		resumeOffset = -1;
		whitelist=blacklist=zipignorelist=zipfolder=rootdir=null;
		rootFolder = null;
		zipmaxsize=-1;
		tlisteners = new ArrayList();
		slisteners = new ArrayList();
		clisteners = new ArrayList();
		flisteners = new ArrayList();
		plisteners = new ArrayList();
		cslisteners = new ArrayList();
		parameters= null;
		encoding ="ISO-8859-1";
		paramFile="uploadfile";
		tff=zipff=null;
		
		rawconf=null;
		
		sourceFS = null;
		targetFS = null;
		
		transferCancelled = false;
	}
	
	/**
	 * Must be called after the setters and setRawConf, because the filters are built from the
	 * current blacklist, whitelist, size and hidden values. zipff exists only when a non-empty zip
	 * ignore list was set.
	 */
	public void init() throws ClientException
	{
		tff = new TransferFileFilter(blacklist,whitelist,maxsize,minsize,hidden);
		if(zipignorelist!=null && zipignorelist.length()>0)
			zipff = new TransferFileFilter(zipignorelist,null,maxsize,minsize,hidden);
		// rawconf is dereferenced here, so it must be set before init. A zero or negative
		// buffersize leaves the current BUFFERSIZE as it is.
		int bufsize = (int)Conf.getLong(rawconf.getProperty("buffersize"));
		if(bufsize>0) {
			BUFFERSIZE = bufsize;
			LogHelper.d(TAG, "buffersize="+BUFFERSIZE);
		}
		// A filter set directly through setFilter takes priority. Otherwise the class named by
		// filterimpl is loaded and must offer a public constructor that takes a Conf.
		if(filter==null && filterimpl!=null) {
			try {
				Class fimpl = Class.forName(filterimpl);
				// Constructor with configurations as parameter
				Constructor c = fimpl.getConstructor(new Class[]{Conf.class});
				Object[] objects = new Object[]{rawconf};	
				filter = (TransferFilter)c.newInstance(objects);
			} catch(Exception e) {
				// Any load or construction error is only logged; filter stays null, and
				// executeFilter then returns null.
				LogHelper.e(TAG, e.getMessage());
			}
			if(filter!=null) {
				LogHelper.i(TAG, "Filter instantiated : "+filterimpl);
				filter.init(this);
			}
		}
	}
	
	public void setFileSystemSource(TFileSystem sourceFS){
		this.sourceFS=sourceFS;
	}
	public void setFileSystemTarget(TFileSystem targetFS){
		this.targetFS=targetFS;		
	}
	
	public boolean isTransferCancelled()
	{
		return transferCancelled;
	}

	/**
	 * Expands each selected folder through recurse, checks the file-count limit on the expanded
	 * list, and then keeps only the files that pass isAllowed. Entries of type 1 are treated as
	 * folders; all other entries are taken as files.
	 */
	protected ArrayList<TFile> getAllowedSourceFiles() throws ClientException
	{
		TFile f;
		ArrayList<TFile> allowed = new ArrayList<TFile>();
		if(source==null || source.size() ==0)
			return allowed;
		String selectionmodevalue = rawconf.getResource("filechooser.dialog.selectionmode");
		for(int i=0; i< source.size(); i++) 
		{
			f= source.get(i);
			if(f.getType() == 1 )
			{
				// In files-only selection mode, the first folder found aborts the whole selection
				// with an exception.
				if(selectionmodevalue!=null && selectionmodevalue.equalsIgnoreCase("filesonly"))
				{
					throw new ClientException("directories not allowed",f.getAbsolutePath());
				}
				recurse(f,allowed,0, maxdepth);
			}
			else
			{
				allowed.add(f);
			}	
		}
		
		// The count is checked before filtering, so files that isAllowed later drops still count.
		// For example, with maxfiles 10, a folder holding 12 files fails even if only 3 of them
		// pass the filters.
		if(maxfiles >=0 && allowed.size()>maxfiles)
		{
			throw new ClientException("max files exceeded",String.valueOf(maxfiles));		
		}
		ArrayList<TFile> filtered = new ArrayList<TFile>();
		for(int i=0; i< allowed.size(); i++) {
			f=allowed.get(i);
			if(isAllowed(f))
				filtered.add(f);
		}
		
		return filtered;
	}
	
	/**
	 * Applies the size, minimum size, whitelist, blacklist and hidden checks in that order. With
	 * no policy or the "abort" policy, the first failed check throws an exception naming the file;
	 * any other policy makes the method return false instead.
	 */
	public boolean isAllowed(TFile file) throws ClientException
	{
		// errorPolicy is true only for a policy that is non-null and is not "abort", meaning bad
		// files are skipped rather than ending the transfer.
		boolean errorPolicy=getPolicy()!=null && !getPolicy().equalsIgnoreCase("abort");
		boolean allowed=true;
		
		if(!errorPolicy)
		{
			if(!tff.checkSize(file))
			{	
				throw new ClientException("max size exceeded",file.getAbsolutePath());
			}
			if(!tff.checkMinSize(file))
			{	
				throw new ClientException("min size no reached",file.getAbsolutePath());
			}
			if(!tff.checkWhitelist(file))
			{
				throw new ClientException("extension not allowed",file.getAbsolutePath());
			}
			// The blacklist check has the opposite sense to the others: true means the file
			// matched the list.
			if(tff.checkBlacklist(file))
			{
				throw new ClientException("extension not allowed",file.getAbsolutePath());
			}
			if(!tff.checkHidden(file))
			{
				throw new ClientException("hidden file not allowed",file.getAbsolutePath());
			}
		}
		else if(!tff.checkSize(file) || !tff.checkMinSize(file) || !tff.checkWhitelist(file) || tff.checkBlacklist(file) || !tff.checkHidden(file))
		{
			allowed = false;
		}	
		
		return allowed;
	}
	
	/**
	 * Checks the file's size against zipmaxsize, which applies only when positive. For example,
	 * with zipmaxsize 1000, a 1200-byte file throws under the abort policy and returns false under
	 * any other policy.
	 */
	public boolean checkZipMaxSize(TFile file) throws ClientException
	{
		boolean allowed=true;
		boolean errorPolicy=getPolicy()!=null && !getPolicy().equalsIgnoreCase("abort");
		
		if(zipmaxsize >0 && file.getSize() > zipmaxsize)
		{
			if(!errorPolicy)
				throw new ClientException("compressed max size exceeded",file.getAbsolutePath());
			else
				allowed=false;
		}		
		return allowed;
	}
		
	/**
	 * Walks a folder depth-first and appends every non-folder entry to allowed. backlevel is the
	 * depth of parent below the selected folder, and maxdepth -1 means no limit. With maxdepth 1,
	 * the children of the selected folder and of its direct subfolders are collected, but a
	 * sub-subfolder would be entered at level 2 and is skipped.
	 */
	protected void recurse(TFile parent, ArrayList allowed, long backlevel, long maxdepth) 
	{
		TFile f;
		List<TFile> files;
		files = sourceFS.listFiles(parent);
		if (files == null || files.size() == 0)
			return;


		for(int i=0; i< files.size(); i++) 
		{
			f= files.get(i);
			if (f.getType() == 1 )
			{
				if(maxdepth>-1)
				{
					if((backlevel+1)<=maxdepth)
						recurse (f,allowed,(backlevel+1),maxdepth);
				}
				else
					recurse (f,allowed,(backlevel+1),maxdepth);
			}
			else 
			{
				allowed.add(f);
			}
		}
	}

	/**
	 * Number of chunks needed to send the file: whole chunks plus one for any remainder. With a
	 * size of 10000 and chunksize 4096: the remainder is 1808, so the whole chunks number
	 * (10000-1808)/4096 = 2, and the non-zero remainder makes 3. Without chunking, or for any type
	 * other than 0, the result is 1.
	 */
	protected long getChunks(TFile f)
	{
		long fLength = 1;
		long parts = 1;
		if(chunksize <=0 || f.getType() != 0)
			return 1;
		fLength = f.getSize();
		parts = (fLength - (fLength % chunksize))/chunksize;
		
		long base = parts * chunksize;
		if(fLength-base > 0)
			parts++; 
		return parts;
	}
	
	/**
	 * For the 10000-byte example above this gives 1808. A file that is an exact multiple of
	 * chunksize gives 0, not chunksize.
	 */
	protected long getLastChunkSize(TFile f)
	{
		long lastChunkSize = 0;
		if(chunksize <=0 || f.getType() != 0)
			return 0;

		lastChunkSize = f.getSize() % chunksize;
		return lastChunkSize;
	}

	/**
	 * Returns null when no filter is configured, so callers cannot tell "no filter" from a filter
	 * that returned null.
	 */
	protected Object executeFilter(Object dataObj) throws ClientException
	{
		if(filter!=null)
		{
			return  filter.execute(dataObj);
		}
		return null;
	}

	protected void cleanFilter()
	{
		if(filter!=null)
		{
			filter.clean();
		}
	}
	
	// zip by default
	protected TFile compress(TFile f) 
	{
		return compress(f,"zip");
	}

	// support both GZIP and ZIP
	protected TFile compress(TFile f, String extension) 
	{
		TFile compressed=null;
	
		// Only "gzip" in any case selects the gz format; null and every other value, "gz"
		// included, fall back to zip.
		if(extension==null || !extension.equalsIgnoreCase("gzip"))
			extension=ZIPEXTENSION;
		else
			extension=GZIPEXTENSION;
				
		// A folder is always zipped into a sibling "<path>.zip", whatever extension was asked for
		// and whatever the temp folder is. A file on the zip ignore list returns null without
		// notifying any listener.
		if(f.getType() == 1 )
		{
			compressed= new LocalTFile(new File(f.getAbsolutePath()+"."+ZIPEXTENSION));
			return compressFolder(f, compressed);	
		}
		else if(zipff!=null && zipff.checkBlacklist(f.getName()))
			return compressed;

		List<CompressListener> listeners = getCompressListeners();
		for(int i=0; i<listeners.size(); i++)
		{
	    	listeners.get(i).compressStarted(f,f.getSize());
		}

		byte[] buf = new byte[BUFFERSIZE];
		int bytesIn=0;
		InputStream in = null;
		DeflaterOutputStream out = null;
		
		// The archive goes to the temp folder when getTmpFolder resolves one; otherwise it is
		// written next to the source as "<path>.<ext>".
		String tmpFolder = getTmpFolder();
		if(tmpFolder!=null)
			compressed = new LocalTFile(new File(tmpFolder+"/"+f.getName()+"."+extension));
		else
			compressed = new LocalTFile(new File(f.getAbsolutePath()+"."+extension));
		// A leftover archive is deleted first. If deletion fails, the exists test below sends
		// control to the failure branch.
		if(compressed.exists())
		{
			LogHelper.d(TAG, "Deleting: " + compressed.getAbsolutePath());
			sourceFS.delete(compressed, false, 0);
		}
				
		if(!compressed.exists())
		{
			LogHelper.d(TAG, "Compressing : "+f.getAbsolutePath()+" ("+extension+")");
			// once the archive is written, a failing listener no longer discards it
			boolean archived=false;
			try
			{
				in = sourceFS.getInputStream(f);
				if(extension.equalsIgnoreCase(GZIPEXTENSION))
				{
					out = new GZIPOutputStream(sourceFS.getOutputStream(compressed, "w"));
				}
				else
				{
					ZipOutputStream zout = new ZipOutputStream(sourceFS.getOutputStream(compressed,"w"));
					out=zout;
					// A zip archive needs an open entry, named after the source file, before any
					// bytes are written.
					zout.putNextEntry(new ZipEntry(f.getName()));
				}
				while((bytesIn=in.read(buf))!=-1)
				{
					out.write(buf,0,bytesIn);
					// Listeners receive each buffer's byte count, not a running total.
					compressingNotification(bytesIn);
				}
				out.flush();
				
				// The entry must be closed before the stream so that the zip entry is completed.
				if(extension.equalsIgnoreCase(ZIPEXTENSION))
				{
					((ZipOutputStream)out).closeEntry();
				}	
				out.close();
				in.close();
				archived=true;
			
				for(int i=0; i<listeners.size(); i++)
				{
			    	listeners.get(i).compressCompleted(compressed,compressed.getSize());
				}
			}
			catch(Exception e) 
			{
				LogHelper.i(TAG, "Cannot create archive : "+ e.getMessage());
				compressionFailedNotification(new ClientException(e));
				// compressed becomes null only when the failure happened before the archive
				// finished.
				if(!archived)
					compressed=null;
			}
			finally{
				try{
					if(out!=null) out.close();
					if(in!=null) in.close();
				} catch(IOException ioe) {}
			}
			LogHelper.d(TAG, "Compression completed");
			
		}
		else
		{
			LogHelper.i(TAG, "Cannot compress : "+f.getAbsolutePath());
			compressionFailedNotification(new ClientException("Cannot create archive"));
			compressed=null;
		}
		return compressed;
	}
	
	/**
	 * Zips the contents of a folder into zipFile and returns zipFile on success, or null on
	 * failure. It returns null at once when given a plain type-0 file. Listeners receive -1 as the
	 * size, because no total is computed beforehand.
	 */
	protected TFile compressFolder(TFile toZip, TFile zipFile) 
	{
		TFile compressed=null;
		ZipOutputStream zout = null;
		
		if(toZip.getType() == 0 )
		{
			return null;
		}
				
		List<CompressListener> listeners = getCompressListeners();
		for(int i=0; i<listeners.size(); i++)
		{
	    	listeners.get(i).compressStarted(toZip,-1);
		}
		
		if(zipFile.exists())
		{
			LogHelper.d(TAG, "Deleting: " + zipFile.getAbsolutePath());
			sourceFS.delete(zipFile, false, 0);
		}
		
		if(!zipFile.exists())
		{
			LogHelper.d(TAG, "Compressing folder : "+toZip.getAbsolutePath());
			// Creates the archive's parent folder first, because the output stream is opened
			// directly on zipFile.
			TFile parentpath = sourceFS.getParent(zipFile);
			if(!parentpath.exists())
				sourceFS.mkDir(parentpath);
			try
			{
				byte[] readBuf = new byte[BUFFERSIZE];
				zout = new ZipOutputStream(new BufferedOutputStream(sourceFS.getOutputStream(zipFile,"w")));				
				recursiveCompress(zout,toZip,toZip,readBuf,0, getMaxDepth());
				// Set only after the whole tree has been written, so any exception leaves the
				// result null.
				compressed=zipFile;
				for(int i=0; i<listeners.size(); i++)
				{
			    	listeners.get(i).compressCompleted(zipFile,-1);
				}
			}
			catch(Exception e) {
				LogHelper.i(TAG, "Cannot create folder archive : "+ e.getMessage());
				compressionFailedNotification(new ClientException(e));
			}	
			finally{
				if(zout!=null)
					try{
						zout.close();
					} catch(IOException ioe) {}
			}
			LogHelper.d(TAG, "Folder compression completed");
		}
		else{
			LogHelper.i(TAG, "Cannot compress folder : "+toZip.getAbsolutePath() + "to : " + zipFile.getAbsolutePath());
			compressionFailedNotification(new ClientException("Cannot create archive"));
		}
		return compressed;
		
	}

	// Recursive compression (folder)
	protected void recursiveCompress(ZipOutputStream zout, TFile parent, TFile rootDir, byte[] readBuf, long backlevel, long maxdepth) throws IOException
	{
		// Writes each file under parent as an entry whose path starts with rootDir's own name,
		// descending into subfolders up to maxdepth. The same readBuf is reused for every file.
		List<TFile> files;
		TFile f;
		files = sourceFS.listFiles(parent);
		// An unreadable listing (null) adds nothing at all, while an empty listing adds a
		// directory entry.
		if (files == null )
		{
			return;
		}
		else if( files.size()==0 )
		{
			// For root /data/docs and the empty folder /data/docs/a/b, this yields "docs/a/b/"; an
			// empty root yields "docs/".
			String folderPath = parent.getAbsolutePath();
			String rootPath = rootDir.getAbsolutePath();
			String strEntry="";
			if(folderPath.length()> rootPath.length())
			{	
			    strEntry = folderPath.substring(rootPath.length()+1);
				strEntry += "/";
				strEntry = rootDir.getName()+ "/" + strEntry;
			}
			else
			{
				strEntry =rootDir.getName() + "/";
			}
			
			strEntry = strEntry.replace('\\','/');
			// Add a zip entry so that the empty directory is kept in the archive
			zout.putNextEntry(new ZipEntry(strEntry));
			zout.closeEntry();
			return;
		}
		
		for(int i=0; i< files.size(); i++) 
		{
			f= files.get(i);
			// Any type other than 0 is descended into here, unlike recurse, which tests for type
			// 1. A depth limit set by maxdepth applies as in recurse.
			if (f.getType() != 0 )
			{
				if(maxdepth<0 || (backlevel+1)<=maxdepth)
					recursiveCompress(zout,f,rootDir,readBuf,(backlevel+1),maxdepth);
			}
			else {
				// The stream is opened before the try, so a failure to open it propagates to
				// compressFolder without a close.
				BufferedInputStream in = new BufferedInputStream(sourceFS.getInputStream(f));
				try {
					// Strips the root path plus its separator, then adds the root's name. For
					// example, /data/docs/a/x.txt under root /data/docs becomes "docs/a/x.txt".
					// Backslashes become '/', as zip entry names require.
					String strEntry = f.getAbsolutePath().substring(rootDir.getAbsolutePath().length()+1);
					strEntry = rootDir.getName() + "/"+strEntry;
						
					strEntry = strEntry.replace('\\','/');
					zout.putNextEntry(new ZipEntry(strEntry));

					int len;
					while((len = in.read(readBuf)) != -1)
					{
						zout.write(readBuf,0,len);
					}
					zout.flush();
					zout.closeEntry();
				} finally {
					in.close();
				}
			}	
		}
	}
	
	/**
	 * Forwards one buffer's byte count to every compress listener.
	 */
	protected void compressingNotification(int size)
	{
		List<CompressListener> listeners = getCompressListeners();
		for(int i=0; i<listeners.size(); i++)
		{
	    	listeners.get(i).dataCompressed(size);
		}	
	}
	
	protected void compressionFailedNotification(ClientException ee)
	{
		List<CompressListener> listeners = getCompressListeners();
		for(int i=0; i<listeners.size(); i++)
		{
	    	listeners.get(i).compressFailed(ee);
		}	
	}
	
	protected void checksumStartedNotification(String algo)
	{
		List<ChecksumListener> listeners = getChecksumListeners();
		for(int i=0; i<listeners.size(); i++)
		{
	    	listeners.get(i).checksumStarted(algo);
		}	
	}
	
	protected void checksumCompletedNotification(String hash)
	{
		List<ChecksumListener> listeners = getChecksumListeners();
		for(int i=0; i<listeners.size(); i++)
		{
	    	listeners.get(i).checksumCompleted(hash);
		}	
	}

	/**
	 * Chooses a target name. When chunk is positive, the overwrite mode decides the name;
	 * otherwise renametemplate is applied, with placeholders and an optional regex. A null result
	 * means "keep the original name", or, in the "false" mode, that the transfer failed.
	 */
	public String rename(String filename, String renametemplate, int chunk)
	{
		
		String newName=filename;
		String name, extension, shortname;
		// The last dot splits name from extension, so "report.tar.gz" gives name "report.tar" and
		// extension ".gz". A leading dot, as in ".cfg", counts as no extension.
		int endpos = filename.lastIndexOf(".");
		
		
		if(endpos>0)
		{
			name = filename.substring(0,endpos);
			extension = filename.substring(endpos,filename.length());
		}
		else
		{
			name = filename;
			extension="";
		}
			
		// shortname stops at the first dot, so "report.tar.gz" gives "report".
		endpos = filename.indexOf(".");
		if (endpos>0)
			shortname = filename.substring(0,endpos);
		else
			shortname =filename;
		
		String regex= null;
		// template placeholders: :timestamp:, :filename:, :extension:, :name:, :shortname:, optionally followed by |:regex=pattern:replacement:
		if(chunk>0)
		{
			// getOverwrite() is dereferenced, so overwrite must be set whenever chunk is positive.
			// For example, indexrename turns "data.bin" with chunk 3 into "data_3.bin".
			if(getOverwrite().equalsIgnoreCase("false")) { // no overwrite
				for(TransferListener tlistener: (List<TransferListener>) getTransferListeners())
					tlistener.transferFailed(new ClientException("overwrite not allowed"));
				LogHelper.i(TAG, "Upload failed : Overwrite not allowed");
				newName = null;
			} else if(getOverwrite().equalsIgnoreCase("indexrename")) // index based rename
				newName = name + "_" + chunk +extension;
			else if (getOverwrite().equalsIgnoreCase("timerename")) // timestamp based rename
				newName = name + "_" + System.currentTimeMillis()+extension;
			else // overwrite (do not rename the file)
				newName = null;
		}
		else if(renametemplate!=null && renametemplate.length()>0) {
			// "a|:regex=x:y:" splits into the template "a" and the regex part ":regex=x:y:". A
			// template that is only a regex part keeps the filename and just applies the regex.
			int regexpos = renametemplate.indexOf("|"+":regex=");
			if(regexpos>0)
			{
				regex = renametemplate.substring(regexpos+1,renametemplate.length());
			    renametemplate = renametemplate.substring(0,regexpos);
			}
			else if(renametemplate.startsWith(":regex=") && renametemplate.endsWith(":"))
			{
				regex = renametemplate;
			    renametemplate = null;

			}
			if(renametemplate!=null) {
				if(filename.indexOf("$")>-1) // $ as reference char so it has not to be interpretated (prevent illegal group reference)
					newName = filename.replaceAll("\\$", "\\\\\\$");
				if(extension.indexOf("$")>-1)
					extension = extension.replaceAll("\\$", "\\\\\\$");
				if(name.indexOf("$")>-1)
					name = name.replaceAll("\\$", "\\\\\\$");
				if(shortname.indexOf("$")>-1)
					shortname = shortname.replaceAll("\\$", "\\\\\\$");
				// Placeholders are replaced in a fixed order; :filename: uses newName, which here
				// holds the ($-escaped) original filename. For example,
				// ":shortname:_:timestamp::extension:" on "report.tar.gz" gives
				// "report_<millis>.gz".
				if(renametemplate.indexOf(":timestamp:")>-1)
					renametemplate = renametemplate.replaceAll(":timestamp:",String.valueOf(System.currentTimeMillis()));
				if(renametemplate.indexOf(":filename:")>-1)
					renametemplate = renametemplate.replaceAll(":filename:",newName);
				if(renametemplate.indexOf(":extension:")>-1)
					renametemplate = renametemplate.replaceAll(":extension:",extension);
				if(renametemplate.indexOf(":name:")>-1)
					renametemplate = renametemplate.replaceAll(":name:",name);
				if(renametemplate.indexOf(":shortname:")>-1)
					newName = renametemplate.replaceAll(":shortname:",shortname);
				else
					newName = renametemplate;
			}
			// Drops the ":regex=" prefix and the trailing ':', then splits at the last ':' into
			// pattern and replacement. For example, ":regex=\s:_:" becomes pattern "\s" and
			// replacement "_", turning "my file.txt" into "my_file.txt".
			if(regex!=null && regex.startsWith(":regex=") && regex.endsWith(":")) //regular expressions
			{
				regex = regex.substring(7,regex.length()-1);
				String substitute  = "";
				int i = regex.lastIndexOf(":");
				if(i!=-1) {
					substitute = regex.substring(i+1, regex.length());
					regex = regex.substring(0, i);
				}
				newName = newName.replaceAll(regex, substitute);
			}
		}
		
		return newName;
	}
	
	/**
	 * Notifies the checksum listeners of the start and the result, with the value as a decimal
	 * string. A read error inside computeChecksum is only logged, so the CRC then covers just the
	 * bytes read.
	 */
	public long getCRC32(TFile f, long limit)
	{
		CRC32 crc32 = new CRC32();
		checksumStartedNotification("CRC32");
		computeChecksum(f, limit, crc32);
		long crc32value = crc32.getValue();
		checksumCompletedNotification(String.valueOf(crc32value));
		return crc32value;
	}
	
	/**
	 * Returns null, without any listener notification, if the MD5 algorithm is unavailable.
	 * Listeners receive the digest as lowercase hex.
	 */
	public byte[] getMD5(TFile f, long limit)
	{
		byte[] md5Bytes=null;
		try{
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			checksumStartedNotification("MD5");
		    
			computeChecksum(f, limit, md5);
			md5Bytes = md5.digest();
			checksumCompletedNotification(hexDump(md5Bytes).toLowerCase());
		} catch (NoSuchAlgorithmException nsae){
			LogHelper.e(TAG, nsae.getMessage());
		}
		return md5Bytes;
	}
	
	/**
	 * Two uppercase hex digits per byte, high nibble first; for example, the bytes {0x0F, 0xA0}
	 * give "0FA0". Null or empty input returns null.
	 */
	public String hexDump(byte[] bytes)
	{
		String ans = null;
		if ((bytes == null) || (bytes.length <= 0)) {
			ans = null;
		} else {

			String[] result = {"0", "1", "2", "3", "4", "5", "6", "7", "8",
							   "9", "A", "B", "C", "D", "E", "F"};

			StringBuffer out = new StringBuffer(bytes.length * 2);

			for (int i = 0; i < bytes.length; i++) {
			   
				// The mask and the final &0x0F keep only the high nibble, even though the shift is
				// done on a sign-extended byte.
				out.append(result[(byte)((byte)(bytes[i]&0x000000F0)>>>4)&0x0000000F]);
			   
				out.append(result[bytes[i]&0x0000000F]);
			}
			ans = new String(out);
		}
		return ans;
	}
		
	/**
	 * Feeds the first limit bytes of the file into a CRC32 or MessageDigest. Any other cs object
	 * reads the file but updates nothing.
	 */
	protected void computeChecksum(TFile f, long limit, Object cs)
	{
		InputStream in = null;
		int len;
		long nread=0;
		
		// A negative limit means the whole file; size+1 can never be reached, so the loop runs to
		// the end of the file.
		if(limit<0)
		{
			limit = f.getSize()+1;
		}
				
		try
		{
			in = new BufferedInputStream(sourceFS.getInputStream(f));
			byte[] readBuf = new byte[1024];
			while((len = in.read(readBuf))>0)
			{
				nread+=len;
				// The buffer that crosses the limit is not fed here; only its leading part is fed
				// after the loop.
				if(nread>=limit)
					break;
				if(cs instanceof CRC32) 
				   ((CRC32)cs).update(readBuf,0,len);
				else if (cs instanceof MessageDigest)
					((MessageDigest)cs).update(readBuf,0,len);
			}
			// With a limit of 1500: the first read gives nread 1024, which is fed whole. The
			// second read gives nread 2048, so 1024-(2048-1500) = 476 bytes are fed, for 1500 in
			// total.
			if(len>0 && nread>=limit) {
				if(cs instanceof CRC32) 
					   ((CRC32)cs).update(readBuf,0,len - (int)(nread-limit));
				else if (cs instanceof MessageDigest)
					   ((MessageDigest)cs).update(readBuf,0,len - (int)(nread-limit));
			}
		}
		catch(IOException e) 
		{
			LogHelper.e(TAG, e.getMessage());
		}		
		finally{
			try{
				if(in!=null) in.close();
			} catch(IOException e) {}
		}
		
	}
		
	/**
	 * "javatmpdir" is a keyword for the JVM's java.io.tmpdir. Any other path is created if
	 * missing, and null is returned when it cannot be created, so compress then writes next to the
	 * source.
	 */
	public String getTmpFolder()
	{
		String tmpdir= getTmpDir();
		if(tmpdir!=null)
		{
			if(tmpdir.equals("javatmpdir"))
			{
				tmpdir = System.getProperty("java.io.tmpdir"); 
			}
			else
			{
				File fTmpDir = new File(tmpdir);
				if(!fTmpDir.exists())
				{
					if(!fTmpDir.mkdirs())
					{
						tmpdir  = null;
					}
				}
			}
			LogHelper.d(TAG, "Temporary folder : "+tmpdir);
		}

	    return tmpdir;
	}
	
	public void addTransferListener(TransferListener listener)
	{
		if(listener!=null)
		{
			tlisteners.add(listener);
		}
	}
	public void removeTransferListener(TransferListener listener)
	{
		if(listener!=null)
		{
			tlisteners.remove(listener);
		}
	}	
	/**
	 * The live internal list is returned, so changes made by a caller affect later notifications;
	 * this holds for all six listener getters.
	 */
	public List getTransferListeners()
	{
		return tlisteners;
	}
	
	public void addSplitListener(SplitListener listener)
	{
		if(listener!=null)
		{
			slisteners.add(listener);
		}
	}
	public void removeSplitListener(SplitListener listener)
	{
		if(listener!=null)
		{
			slisteners.remove(listener);
		}
	}	
	public List getSplitListeners()
	{
		return slisteners;
	}
	
	public void addCompressListener(CompressListener listener)
	{
		if(listener!=null)
		{
			clisteners.add(listener);
		}
	}
	public void removeCompressListener(CompressListener listener)
	{
		if(listener!=null)
		{
			clisteners.remove(listener);
		}
	}	
	public List getCompressListeners()
	{
		return clisteners;
	}
	
	public void addFilterListener(FilterListener listener)
	{
		if(listener!=null)
		{
			flisteners.add(listener);
		}
	}
	public void removeFilterListener(FilterListener listener)
	{
		if(listener!=null)
		{
			flisteners.remove(listener);
		}
	}	
	public List getFilterListeners()
	{
		return flisteners;
	}
	
	public void addProtocolListener(ProtocolListener listener)
	{
		if(listener!=null)
		{
			plisteners.add(listener);
		}
	}
	public void removeProtocolListener(ProtocolListener listener)
	{
		if(listener!=null)
		{
			plisteners.remove(listener);
		}
	}	
	public List getProtocolListeners()
	{
		return plisteners;
	}
	
	public void addChecksumListener(ChecksumListener listener)
	{
		if(listener!=null)
		{
			cslisteners.add(listener);
		}
	}
	public void removeChecksumListener(ChecksumListener listener)
	{
		if(listener!=null)
		{
			cslisteners.remove(listener);
		}
	}	
	public List getChecksumListeners()
	{
		return cslisteners;
	}
	
	/**
	 * Returns null here; subclasses can override it to supply credentials.
	 */
	public PasswordAuthentication authenticate(AuthenticationModel authmodel, int idx) 
	{
		return null;
	}

	//getters et setters
	public List getSource(){return source;}
	public String getTmpDir(){return tmpDir;}
	public List getTarget(){return target;}
	public void setSource(List source){this.source= source;}
	public void setMaxSize(long maxsize){this.maxsize= maxsize;}
	public long getMaxSize(){return maxsize;}
	public void setMinSize(long minsize){this.minsize= minsize;}
	public long getMinSize(){return minsize;}
	public void setMaxFiles(long maxfiles){this.maxfiles =maxfiles;}
	public long getMaxFiles(){return maxfiles;}
	public void setZipMaxSize(long zipmaxsize){this.zipmaxsize = zipmaxsize;}
	public long getZipMaxSize(){return zipmaxsize;}
	public void setPolicy(String policy){this.policy= policy;}
	public String getPolicy(){return policy;}
	public void setHidden(String hidden){this.hidden = hidden;}
	public String getHidden(){return hidden;}
	public void setZipOnFly(String ziponfly){this.ziponfly = ziponfly;}
	/**
	 * Each call reloads the value from rawconf, replacing whatever setZipOnFly stored; getTemplate
	 * and getResume work the same way.
	 */
	public String getZipOnFly(){ziponfly = rawconf.getProperty("ziponfly");return ziponfly;}
	public void setMaxDepth (long max) {maxdepth = max;}
	public long getMaxDepth (){return maxdepth;}
	public void setTimeOut (long timeout) {this.timeout= timeout;}
	public long getTimeOut (){return timeout;}
	public int getRetry(){return retrycount;}
	public void setRetry(int retrycount){this.retrycount= retrycount;}
	public int getRetryDelay(){return retrydelay;}
	public void setRetryDelay(int retrydelay){this.retrydelay= retrydelay;}
	public void setWhiteList(String list){this.whitelist = list;}
	public String getWhiteList(){return whitelist;}
	public void setBlackList(String list){this.blacklist = list;}
	public String getBlackList(){return  blacklist;}
	public void setZipIgnoreList(String list){this.zipignorelist = list;}
	public String getZipIgnoreList(){return  zipignorelist;}
	public void setZipFolder(String zipfolder){this.zipfolder = zipfolder;}
	public String getZipFolder(){return zipfolder;}
	public void setTemplate(String template){this.template = template;}
	public String getTemplate(){template = rawconf.getProperty("template");return template;}
	public void setOverwrite(String overwrite){this.overwrite= overwrite;}	
	public String getOverwrite(){return overwrite;}
	/**
	 * The value is also written into rawconf's properties, so that getResume, which reads from
	 * rawconf, returns it.
	 */
	public void setResume(String resume){this.resume= resume;if(rawconf.getProperties()!=null && this.resume!=null) rawconf.getProperties().setProperty("resume", resume);}	
	public String getResume(){resume= rawconf.getProperty("resume");return resume;}
	public long getResumeOffset() {return resumeOffset;}
	protected void setResumeOffset(long offset) {resumeOffset = offset;}
	public void setAuthentication(String authentication){this.authentication= authentication;}	
	public String getAuthentication(){return authentication;}
	public void setTmpDir(String tmpdir){this.tmpDir= tmpdir;}
	public void setTarget(List target){this.target = target;}
	/**
	 * The scheme argument is ignored; the same map is returned for every scheme.
	 */
	public HashMap getParameters(String scheme){return parameters;}
	public void setParameters(HashMap parameters){this.parameters=parameters;}
	public String getEncoding(){return encoding;}
	public String getParamFile(){return paramFile;}
	public void setEncoding(String value){encoding = value;}
	public void setParamFile(String value){paramFile = value;}
	public long getChunkSize(){return chunksize;}
	public void setChunkSize(long size){chunksize = size;}
	public String getRootDir(){return rootdir;}
	public void setRootDir(String root){rootdir = root;}
	
    public TFile getRootFolder() {
		return rootFolder;
	}

	public void setRootFolder(TFile value) {
		this.rootFolder=value;
	}
	
	/**
	 * Returns -1 for null or unparseable text, matching the "unset" value of the numeric fields.
	 */
	public long getLong(String value){
		if(value!=null){
			try {
				return Long.parseLong(value);
			} catch(NumberFormatException e){
				LogHelper.d(TAG, "Cannot parse " + value + " " + e.getMessage());
			}
		}
		return -1;
	}
	
	public abstract void cancel() ;
	
	/**
	 * Reads the "password" property, falling back to the resource of the same name, then
	 * base64-decodes it and applies decodePBE. A value given to setPassword is replaced on the
	 * next call.
	 */
	public String getPassword(){
		password = rawconf.decodeBase64(rawconf.getProperty("password"));
		if(password ==null) 
			password= rawconf.decodeBase64(rawconf.getResource("password"));
		
		if(password !=null)	
			password= rawconf.decodePBE(password);
		return password;
	}
	
	public void setPassword(String value){password=value;}
	
	/**
	 * Resolves the username the same way as getPassword: property, then resource, then base64 and
	 * decodePBE.
	 */
	public String getUsername(){
		username = rawconf.decodeBase64(rawconf.getProperty("username"));
		if(username==null)
			username= rawconf.decodeBase64(rawconf.getResource("username"));

		if(username!=null)
			username= rawconf.decodePBE(username);
		return username;
	}
	public void setUsername(String value){username=value;}

	public URL getServerUrl(){
		return serverurl;
	}
	
	public void setServerUrl(URL value){serverurl=value;}
	
	public TransferFilter getFilter()
	{
		return filter;
	}

	public void setFilter(TransferFilter filter)
	{
		this.filter=filter;
	}

	public String getFilterImpl()
	{
		return filterimpl;
	}

	public void setFilterImpl(String impl)
	{
		this.filterimpl=impl;
	}
	
	public Conf getRawConf() 
	{
		return rawconf;
	}

	public void setRawConf(Conf value) 
	{
		this.rawconf=value;
	}

	public TransferFileFilter getTransferFileFilter()
	{
		return tff;
	}

	public Object getExt() {
		return ext;
	}

	public void setExt(Object ext) {
		this.ext = ext;
	}

	public boolean isThreaded() {
		return threaded;
	}

	public void setThreaded(boolean threaded) {
		this.threaded = threaded;
	}
	
	/**
	 * The status code is stored and returned as given; this class never sets it.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * begin, execute and cancel form the transfer lifecycle that each subclass implements on top
	 * of the helpers above.
	 */
	public abstract void begin();

	public abstract Object execute() throws ClientException;
	
}
