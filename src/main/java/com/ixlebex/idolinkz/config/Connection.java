package com.ixlebex.idolinkz.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.ixlebex.idolinkz.ConnectionInterface;
import com.ixlebex.idolinkz.RestClient;

import java.util.HashMap;
import java.util.Map;

public class Connection extends AsyncTask<String, Integer, String> {
    private Context context;
    private Context seperateContext;
    private HashMap<String, String> params;
    private int connectionTimeOut=-1;
    private ProgressDialog progressDialog;
    private ConnectionInterface target;
    private String url;
    private boolean showProgressDialog;
    private RestClient client;
    private String response;
    private int type;
    private int httpStatus;
    private RestClient.RequestMethod requestMethod;

    public Connection(Context context,ConnectionInterface target,String url,Boolean showProgressDialog,int type,String waitMessage){
        this.target=target;
        this.showProgressDialog=showProgressDialog;
        this.url=url.replace(" ", "%20");
        this.type=type;
        this.context=context;

        if(seperateContext!=null){
            progressDialog=new ProgressDialog(seperateContext);
        }else{
            progressDialog=new ProgressDialog(context);
        }
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        if(waitMessage==null)
            progressDialog.setMessage("loading...");
        else
            progressDialog.setMessage(waitMessage);
    }

    public Connection(Context context,ConnectionInterface target,String url,int type,String waitMessage,boolean cancelable){
        this.target=target;
        this.url=url.replace(" ", "%20");
        this.type=type;
        this.context=context;
        this.showProgressDialog=true;

        if(seperateContext!=null){
            progressDialog=new ProgressDialog(seperateContext);
        }else{
            progressDialog=new ProgressDialog(context);
        }
        progressDialog.setProgress(0);
        progressDialog.setCancelable(cancelable);
        progressDialog.setCanceledOnTouchOutside(false);

        if(waitMessage==null)
            progressDialog.setMessage("loading...");
        else
            progressDialog.setMessage(waitMessage);

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                try {
                    setTarget(null);
                    cancel(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    public void setConnectionTimeOut(int connectionTimeOut) {
        this.connectionTimeOut = connectionTimeOut;
    }

    public void asyncConnectRequest(HashMap<String,String> params, RestClient.RequestMethod requestMethod){
        this.params=params;
        this.requestMethod=requestMethod;
        execute();
    }

    @Override
    protected String doInBackground(String... strings) {
        client= new RestClient(url);
        if(params!=null){
            for (Map.Entry<String, String> param : params.entrySet()) {
                client.AddParam(param.getKey(), param.getValue());
            }
        }

        try {
            client.Execute(requestMethod);
            response=client.getResponse();
            if(response!=null)
                Log.v("response", response);

            httpStatus=client.getResponseCode();
        }catch(Exception e){
            e.printStackTrace();
            response=null;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if(showProgressDialog){
            progressDialog.show();
        }
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        if(httpStatus==200){
            if(target!=null)
                target.callBackOnSuccess(response,type);
        }else{
            if(target!=null)
                target.callBackOnFailed(response,type);
        }

        if(showProgressDialog)
            try{
                progressDialog.dismiss();
                progressDialog=null;
            }catch(Exception e){

            }
    }


    public Context getSeperateContext() {
        return seperateContext;
    }

    public void setSeperateContext(Context seperateContext) {
        this.seperateContext = seperateContext;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        progressDialog.setProgress(values[0]);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        try {
            if (client != null) {
                client.cancelRequest();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTarget(ConnectionInterface target) {
        this.target = target;
    }
}
