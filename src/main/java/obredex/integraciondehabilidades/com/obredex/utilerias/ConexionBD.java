/*
 * Stores name and password rows in one SQLite table, "nombres", which is created when the database
 * is first opened. Inserting, querying every row and clearing the table each go through the
 * helper's writable database, which is opened on first use.
 */
package obredex.integraciondehabilidades.com.obredex.utilerias;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ConexionBD extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    public ConexionBD(Context contexto) {
        super(contexto, "ConexionesWifi", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The "if not exists" clause lets onUpgrade call this again without failing on an existing
        // table.
        String tabla="create table if not exists nombres("+"id"+" integer primary key autoincrement," +"name" + " text(100)," + "password" + " text(60));";
        db.execSQL(tabla);
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Existing rows survive an upgrade because the create statement is skipped when the table
        // already exists.
        onCreate(db);
    }

    /**
     * Keys in datos must match column names, such as name and password.
     */
    public boolean registrarUsuario(String nombreTabla, ContentValues datos){
        boolean registro=true;

        try{
            // insert reports a failed row as -1 rather than throwing.
            registro = this.getWritableDatabase().insert(nombreTabla,null,datos) != -1;
        }catch(SQLException ex){
            registro=false;
            Log.i("Conexion BD",""+ex.getMessage());
        }

        return registro;
    }

    public Cursor extraerDatosGeneral(String nombreTabla, String[] columnas){
        // The null arguments return every row with no filter, grouping or ordering, and the caller
        // must close the cursor.
        return this.getWritableDatabase().query(nombreTabla, columnas, null, null, null, null, null);
    }


    public boolean deleteWifiTable(){
        boolean resultado=true;
        try{
            // Removes all rows but keeps the table.
            this.getWritableDatabase().execSQL("DELETE FROM "+"nombres");
        }catch (Exception ex){
            ex.printStackTrace();
            resultado=false;
        }
        return resultado;
    }

}
