/*
 * Installs, launches and stops a helper executable that runs as root and talks to the app through
 * a socket file. start checks for a root environment and asks isStartup whether the mark file's
 * lock shows the server already running. It then makes sure the binary from assets is copied under
 * the files directory, picks a serial number, stores it through SpConfig and launches the binary
 * via su in the background. killRootServer later reads that stored serial to reach the server and
 * ask it to exit.
 */
package com.galrevik.editor.file;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.galrevik.editor.R;
import com.galrevik.editor.common.ReadManifest;
import com.galrevik.editor.common.SpConfig;
import com.galrevik.editor.common.Utils;
import com.galrevik.filemanager.nativeinterface.NativeUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONException;

/**释放、启动和关闭Root-Server
 */
public class TRootServerStartup
{
    private static final String TAG = TRootServerStartup.class.getSimpleName();

    /**
     * Running state is judged only by checkFileLock on the mark file path, which the launched
     * server receives through its -f argument.
     */
    private static boolean isStartup(Context context)
    {
        File markFile = getRootServerExistMarkFile(context);

        boolean isStartup = NativeUtils.checkFileLock(markFile.getPath());
        if(isStartup)
        {   
            Log.d(TAG,"root server is running");
        }
        else
        {
            Log.d(TAG,"root server is not run");                
        }
        
        return isStartup;
    }
    
    /**异步开启root server
     * 
     */
    public static void asynStart(final Context context)
    {      
        new Thread() {
            @Override
            public void run() { 
                TRootServerStartup.start(context);
            }
         }.start();
    }
    
    /**开启root server
     * 
     * @param context
     */
    public synchronized static boolean start(Context context)
    {
        // Synchronized so two asynStart threads cannot both see the server stopped and both
        // release or launch it. Returns true once the command is written and the su shell has
        // exited; it does not wait for the server to accept connections.
        boolean result = false;
        
        //1.判断设备是否root环境
        TRootChecker rootChecker = TRootChecker.getSingleton();
        if(rootChecker.isRootEnvironment())
        {               
            //2.检查服务是否已经开启
            if(!isStartup(context))
            {
                //3.检查并释放root-server可执行程序
                if(checkAndReleaseRootServer(context))
                {
                    try
                    {
                        //4.获取新的监听序号（首次使用默认值，否则加一）
                        int serialNo = SpConfig.getRootPort(context);
                        // A stored 0 means no serial has been saved yet, so the default 9011 is
                        // used. Otherwise the number is bumped, e.g. 9011 becomes 9012, so the new
                        // server gets a fresh socket_9012.domain.
                        if(serialNo == 0 )
                        {
                            serialNo = getRootPort(context);
                        }
                        else
                        {
                            serialNo++;
                        }
                        
                        // Saved before launching so killRootServer derives the same serial the new
                        // server is told to use.
                        SpConfig.setRootPort(context,serialNo);
                        
                        // 执行程序命令  
                        File rootServerPath = getRootServerPath(context);
                        String paramsStr = " -f \""+ getRootServerExistMarkFile(context).getPath() + "\""
                                + " -u \"" + getRootServerDomainPath(context,serialNo) + "\"";
                        // The subshell with a trailing & detaches the server and discards its
                        // output, so the su shell can run exit and waitFor does not block on the
                        // long-lived server.
                        String command = "(" + rootServerPath.getPath() + paramsStr + " >/dev/null 2>&1 &)\n";
                        Log.d(TAG,"start root server,cmd=" + command);
                                
                        Process process = Runtime.getRuntime().exec("su");
                        DataOutputStream os = new DataOutputStream(process.getOutputStream());
                        os.writeBytes(command);
                        os.writeBytes("exit\n");
                        os.flush(); 
                        os.close();
                        process.waitFor();
                        
                        Log.d(TAG,"root server start succeed");
                        result = true;
                    }
                    catch (IOException | InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
        
        return result;
    }
    
    /**检查并释放root-server
     * 
     * @param context
     */
    private static boolean checkAndReleaseRootServer(Context context)
    {
        boolean result = false;
        File rootServerPath = getRootServerPath(context);
        
        // The binary's name carries the manifest server code, so a missing file means a first run
        // or a changed code. In that case old copies are deleted and the running server is told to
        // stop before release. An existing file returns true untouched.
        if(!rootServerPath.exists())
        {
            try
            {
                //1.删除files目录下的其他root-server，并关闭正在运行的服务
                clearRootServer(context);          
                killRootServer(context);
                
                //2.从assets复制root-server到files目录
                boolean isSucceed = Utils.copy(context.getAssets().open("root_server"), rootServerPath.getPath());
                if(!isSucceed)
                {
                    return result;
                }
               
                // 可执行程序执行权限
                String cmd = "chmod 770 " + rootServerPath.getPath();
                // Mode 770 gives owner and group execute rights; waiting keeps the method from
                // returning before chmod finishes.
                Runtime.getRuntime().exec(cmd).waitFor();

                Log.d(TAG,"release " + rootServerPath.getPath());
            }
            catch (IOException | InterruptedException e)
            {
                e.printStackTrace();
                return result;
            }    
        }
        
        return true;
    }
    
    /**获取服务用于判断Root-Server单进程存活Mark文件
     * 
     * @param context
     * @return
     */
    private static File getRootServerExistMarkFile(Context context)
    {
        File filesDir = context.getFilesDir(); 
        // Dot-prefixed name with the server code, e.g. .root_<code>.tmp in the files directory;
        // passed to the server with -f and probed by isStartup.
        return new File(filesDir.getPath() + "/.root_" + getRootServerCode(context) + ".tmp");
    }

    /**获取服务监听Socket与客户端互相通信的域名
     * 
     * @param context
     * @return
     */
    public static String getRootServerDomainPath(Context context,int nSerial)
    {
        File filesDir = context.getFilesDir(); 
        // Example: serial 9011 gives <filesDir>/socket_9011.domain; start passes it with -u, and
        // killRootServer hands the same serial to RootClient.
        return  filesDir.getPath() + File.separator + "socket_" + nSerial + ".domain";
    }
    
    /**获取服务可执行程序绝对路径
     * 
     * @param context
     * @return
     */
    private static File getRootServerPath(Context context)
    {
        File filesDir = context.getFilesDir(); 
        return new File(filesDir.getPath() + "/root_server_" + getRootServerCode(context));
    }

    /**清理files目录下遗留的其他root-server
     * 
     * @param context
     */
    public static void clearRootServer(Context context)
    {
        File filesDir = context.getFilesDir();
        // listFiles yields null if the directory cannot be listed, and then nothing is deleted.
        // The prefix matches executables of every code but not the mark or socket files.
        File[] list = filesDir.listFiles();
        if(list != null)
        {
            for(File file:list)
            {
                if(file.getName().startsWith("root_server_"))
                {
                    file.delete();
                }
            }
        }
    }
    
    /**异步kill root server
     */
    public static void asynKillRootServer(final Context context)
    {      
        new Thread() {
            @Override
            public void run() { 
                killRootServer(context);
            }
         }.start();
    }
    
    /**kill root server
     */
    public static void killRootServer(Context context)
    {
        // Reads the serial saved by the latest start, so the request goes to the most recently
        // launched server.
        int serialNo = SpConfig.getRootPort(context);
        
        // 关闭服务端
        RootClient rootClient = new RootClient(context,serialNo);
      
        
        String json = "";
        try
        {
            // 关闭服务命令
            json = RootClient.genRequestJson(RAProtocolId.REQ_KILLME, "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        rootClient.request(json);

        Log.e(TAG, "root server killed");
    }
    
    /**获取程序Manifest文件中配置的服务代号
     * 
     * @param context
     * @return
     */
    private static int getRootServerCode(Context context)
    {
        return ReadManifest.getInstance().getMetaApplication(context, "rootServerCode");
    }
    
    /**获取默认的服务监听序号
     * 
     * @param context
     * @return
     */
    private static int getRootPort(Context context)
    {
        // Fixed default serial, used only when no serial has been stored yet.
        return 9011;        
    }
    
    /**判断用户打开Root-File-Explorer意愿
     * 
     * @param context
     * @return
     */
    public static void openRootExplorer(final Context context)
    {            
        // 显示是否使用Root权限告知窗口
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        builder.setTitle(R.string.dlg_title_root_to_proceed);
        builder.setMessage(R.string.dlg_msg_root_to_proceed);

        builder.setPositiveButton(R.string.bt_root_enable, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {  
                // 记住用户选择对话框信息到app配置文件
                SpConfig.setRootOpen(context,true);
                
                // 启动Root服务器
                TRootServerStartup.asynStart(context);
            }
        });

        builder.setNegativeButton(R.string.negative_btn, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {  
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
        
    }

}
