/*
 * Fills a grid with one cell per Poto in the array, each with a square thumbnail, a caption and a
 * favourite toggle. Thumbnails load through Glide from the dir_thumbs string followed by each file
 * name, with all disk caching enabled. Tapping the toggle flips the photo's favourite state. It
 * then updates the "|"-separated list of indexes stored under key_favorite in default preferences,
 * appending on favouriting and removing whole matching entries on unfavouriting.
 */
package com.alrevan.tanggalan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.regex.Pattern;

public class GridAdapter extends BaseAdapter {

    private Context mContext = null;
    private Poto[] potos ;
    private String m_folderKuku = "";
    public GridAdapter(Context context,String folderKuku,Poto[] data){
        mContext = context;
        potos = data;
        m_folderKuku = folderKuku;
    }

    @Override
    public int getCount() {
        return potos.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid = null;
        final Poto poto = potos[position];
        // Reuses a recycled cell when one is given. Inflating with a null parent drops the root's
        // layout_* attributes from the XML.
        if(convertView==null){
            grid = LayoutInflater.from(mContext).inflate(R.layout.grid_inside,null);
        }else{
            grid = convertView;
        }

        final ImageView imgThumbnail = (ImageView)grid.findViewById(R.id.thumbnail);
        TextView textnail = (TextView) grid.findViewById(R.id.textnail);
        final ImageView imgFave = (ImageView)grid.findViewById(R.id.fave);
        int lebar = ((MyApplication)mContext.getApplicationContext()).getScreenWidthInPixel();
        // The thumbnail side is a third of the screen width minus 2 pixels, e.g. 1080 px gives 358
        // px.
        int dimensi = (lebar/3)-2;

        ViewGroup.LayoutParams lp = imgThumbnail.getLayoutParams();
        lp.width = dimensi;
        lp.height = dimensi;
        imgThumbnail.setLayoutParams(lp);

        // The file name is appended directly to the dir_thumbs string with no separator added.
        String strFilename = mContext.getResources().getString(R.string.dir_thumbs)+
                poto.getImageFilename();

        Glide.with(mContext)
                .load(strFilename)

                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgThumbnail);
        textnail.setText(poto.getText());
        // Set from the current photo on every call, since a recycled cell may still show another
        // photo's icon.
        int faveIcon = R.drawable.faveoff;
        if(poto.getFaved()){
            faveIcon =R.drawable.faveon;
        }

        imgFave.setImageResource(faveIcon);

        // Rebind on every call so a recycled cell toggles the photo it currently shows
        imgFave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("GRIDADAPTER","Love or like this");
                // After the toggle, getFaved decides both the icon and whether the index is added
                // to or removed from the stored list.
                poto.toggleFavorite();
                int faveIcon = R.drawable.faveoff;
                if(poto.getFaved()){
                    faveIcon =R.drawable.faveon;
                }
                imgFave.setImageResource(faveIcon);

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);

                String key_favorite = mContext.getResources().getString(R.string.key_favorite);
                String fave = sharedPref.getString(key_favorite,"");
                String index = poto.getIndex();
                if(poto.getFaved()){
                    // For example, adding index 7 to "3|17" gives "3|17|7", and an empty list
                    // becomes just "7".
                    if(!fave.isEmpty()){
                        fave +="|"+index;
                    }else{
                        fave = index;
                    }
                    // apply writes to disk asynchronously.
                    sharedPref.edit().putString(key_favorite,fave).apply();
                    Log.d("GRIDADAPTER","Add fave so "+fave);

                }else{
                    // This is only a substring test, so index 7 also passes for "3|17". The regex
                    // below then removes nothing, and "3|17" is written back unchanged.
                    if(fave.contains(index)){
                        // Only whole entries equal to the index go, with their separator, e.g.
                        // removing 7 from "3|7|17" gives "3|17", and removing 3 gives "7|17".
                        fave = ("|"+fave).replaceAll("\\|"+Pattern.quote(index)+"(?=\\||$)","");
                        // Cleans up separators after the removal, including the leading "|" added
                        // for matching.
                        fave = fave.replaceAll("\\|\\|","|");
                        fave = fave.replaceAll("^\\||\\|$","");

                        Log.d("GRIDADAPTER","My new fave is "+fave);

                        // An emptied list removes the key instead of storing an empty string.
                        if(fave.isEmpty()){
                            sharedPref.edit().remove(key_favorite).apply();
                            Log.d("GRIDADAPTER","All fave has been removed");
                        }else{
                            sharedPref.edit().putString(key_favorite, fave).apply();
                        }
                    }

                }
            }
        });

        return grid;
    }
}
