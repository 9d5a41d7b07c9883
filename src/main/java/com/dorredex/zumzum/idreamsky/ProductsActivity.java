/*
 * Shows the products available from the shared PaymentAPI and lets the user buy or consume them.
 * onCreate installs an anonymous PaymentDelegate and then requests a product sync. The delegate's
 * callbacks build the list adapter when products arrive, close the screen if the sync fails, and
 * refresh a single row after a purchase or consumption. Each row's buttons carry their product as
 * a view tag, which the shared click listener reads to start a purchase or consume one unit. A
 * successful purchase also returns RESULT_OK and finishes.
 */
package com.dorredex.zumzum.idreamsky;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.idreamsky.gamecenter.payment.PayableProduct;
import com.idreamsky.gamecenter.payment.PaymentAPI;
import com.idreamsky.gamecenter.payment.PaymentDelegate;
import com.idreamsky.gamecenter.payment.PaymentError;
import com.idreamsky.gc.DGCInternal;
import com.idreamsky.gc.request.BitmapRequest;

import java.util.List;

public class ProductsActivity extends Activity
{

    private ListView mProductsView;

    /**
     * Shared singleton; its delegate is set in onCreate and cleared in onDestroy.
     */
    private PaymentAPI mAPI = PaymentAPI.getInstance();

    /**
     * Null until onProductsSynced runs; the purchase and consume callbacks call replace on it.
     */
    private ProductsAdapter mAdapter;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.products );
        mProductsView = (ListView) findViewById( R.id.lv_products );
        // The delegate is registered before the sync starts, so the sync's result callback reaches
        // this activity.
        mAPI.setDelegate( mPaymentDelegate );
        mAPI.syncProducts();
    }


    @Override
    protected void onDestroy()
    {
        // The shared PaymentAPI would otherwise keep this finished activity as its delegate.
        mAPI.setDelegate( null );
        super.onDestroy();
    }


    private PaymentDelegate mPaymentDelegate = new PaymentDelegate()
    {

        @Override
        public void onProductsSynced( List<PayableProduct> products )
        {
            // The adapter is kept in mAdapter so later callbacks can update rows in place; it
            // wraps the very list passed here, which replace later edits.
            ProductsAdapter adapter = new ProductsAdapter( products );
            mAdapter = adapter;
            mProductsView.setAdapter( adapter );
        }


        @Override
        public void onProductsSyncFailed( PaymentError error )
        {
            DGCInternal.getInstance().makeToast( "同步道具失败" );
            // Closes the activity after the toast without setting a result.
            finish();
        }


        @Override
        public void onProductPurchased( PayableProduct product )
        {
            DGCInternal.getInstance().makeToast( "购买成功，现在总共有 " + product.num + " 个商品" );
            mAdapter.replace( product );
            // Ownership is asked of the API rather than read from the product, and only a true
            // answer writes hasUnlocked=true into the private settings preferences; nothing here
            // ever clears the flag.
            if ( mAPI.isProductOwned( product.identifier ) )  
            {  
                //如果是非消耗品，购买成功后可以标记解锁状态  
                SharedPreferences settings = getSharedPreferences("settings", 0);  
                SharedPreferences.Editor editor = settings.edit();  
                editor.putBoolean("hasUnlocked", true);  
                editor.commit();  
            }  
            
            // Returns the launching intent with RESULT_OK; every successful purchase closes the
            // screen, while a consumption keeps it open.
            setResult( Activity.RESULT_OK, getIntent() );  
            finish();  
        }


        @Override
        public void onProductPurchaseFailed( PayableProduct product, PaymentError error )
        {
            // Failures only show the API's message and leave the list unchanged.
            DGCInternal.getInstance().makeToast( error.getErrorMessage() );
        }


        @Override
        public void onProductConsumed( PayableProduct product )
        {
            DGCInternal.getInstance().makeToast( "消耗成功，现在还共有 " + product.num + " 个商品" );
            // Unlike a purchase, a consumption leaves the activity open with the refreshed row.
            mAdapter.replace( product );
        }


        @Override
        public void onProductConsumeFailed( PayableProduct product, PaymentError error )
        {
            DGCInternal.getInstance().makeToast( error.getErrorMessage() );
        }
    };

    // 商品列表数据适配器
    private final class ProductsAdapter extends BaseAdapter
    {

        /**
         * The same list object the sync callback delivered; replace edits it in place.
         */
        private List<PayableProduct> mPayableProducts;


        public ProductsAdapter( List<PayableProduct> products )
        {
            mPayableProducts = products;
        }


        @Override
        public int getCount()
        {
            return mPayableProducts.size();
        }


        @Override
        public Object getItem( int position )
        {
            return mPayableProducts.get( position );
        }


        @Override
        public long getItemId( int position )
        {
            // Ids are positions, so an item's id changes when replace moves a product to the end.
            return position;
        }


        // 购买完商品或消耗完商品后，列表的数据要换成最新的
        public void replace( PayableProduct pp )
        {
            if ( pp != null && mPayableProducts != null )
            {
                PayableProduct ppToReplace = null;
                for ( PayableProduct product : mPayableProducts )
                {
                    if ( product.identifier.equals( pp.identifier ) )
                    {
                        ppToReplace = product;
                        break;
                    }
                }
                // Removes the first entry with a matching identifier and appends pp, so the
                // updated product moves to the end: [A, B, C] with a new B becomes [A, C, B]. With
                // no match, remove(null) leaves a list without null entries unchanged, and pp is
                // added as a new row. This relies on the synced list accepting remove and add.
                mPayableProducts.remove( ppToReplace );

                mPayableProducts.add( pp );
                notifyDataSetChanged();
            }
        }


        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            // Every call rebinds all fields from the product at this position, whether the row is
            // new or recycled.
            PayableProduct pp = (PayableProduct) getItem( position );

            if ( convertView == null )
            {
                // Click listeners are attached only when a row is first inflated; recycled rows
                // keep them and only get new tags.
                convertView = getLayoutInflater()
                        .inflate( R.layout.product_item, null );
                ImageView icon = (ImageView) convertView.findViewById( R.id.iv_product_icon );
                icon.setImageResource( R.drawable.dgc_icon_head_defualt );
                BitmapRequest.fillImageView( pp.icon, icon );
                TextView name = (TextView) convertView.findViewById( R.id.tv_product_name );
                name.setText( pp.name );

                TextView type = (TextView) convertView.findViewById( R.id.tv_product_type );
                type.setText( "价格： " + pp.price + " 乐币" );

                TextView consumable = (TextView) convertView.findViewById( R.id.tv_product_consumable );
                if ( pp.isConsumable )
                {
                    consumable.setText( "备注：可消耗型商品" );
                }
                else
                {
                    consumable.setText( "备注：不需重复购买" );
                }

                TextView num = (TextView) convertView.findViewById( R.id.tv_product_num );
                num.setText( "拥有：" + pp.num + "个" );

                Button btnPurchase = (Button) convertView.findViewById( R.id.b_purchase );
                btnPurchase.setTag( pp );
                btnPurchase.setOnClickListener( mClickListener );
                Button btnConsume = (Button) convertView.findViewById( R.id.b_consume );
                btnConsume.setTag( pp );
                btnConsume.setOnClickListener( mClickListener );
            }
            else
            {
                // 图片信息尽量使用缓存，这里并没有对图片进行缓存管理
                ImageView icon = (ImageView) convertView.findViewById( R.id.iv_product_icon );
                // Resetting to the placeholder replaces the picture left by the product this view
                // showed before.
                icon.setImageResource( R.drawable.dgc_icon_head_defualt );
                BitmapRequest.fillImageView( pp.icon, icon );

                TextView name = (TextView) convertView.findViewById( R.id.tv_product_name );
                name.setText( pp.name );

                TextView type = (TextView) convertView.findViewById( R.id.tv_product_type );
                type.setText( "价格：" + pp.price + "乐币" );

                TextView consumable = (TextView) convertView.findViewById( R.id.tv_product_consumable );
                if ( pp.isConsumable )
                {
                    consumable.setText( "备注：可消耗型商品" );
                }
                else
                {
                    consumable.setText( "备注：不需重复购买" );
                }

                TextView num = (TextView) convertView.findViewById( R.id.tv_product_num );
                num.setText( "拥有：" + pp.num + " 个" );

                Button btnPurchase = (Button) convertView.findViewById( R.id.b_purchase );
                // Retagging is required because the click listener reads the tag; a stale tag
                // would buy or consume the product this view showed earlier.
                btnPurchase.setTag( pp );

                Button btnConsume = (Button) convertView.findViewById( R.id.b_consume );
                btnConsume.setTag( pp );
            }

            return convertView;
        }
    }

    private View.OnClickListener mClickListener = new View.OnClickListener()
    {

        public void onClick( View v )
        {
            // 这里tag是PayableProduct
            PayableProduct pp = (PayableProduct) v.getTag();

            // Both buttons share this listener and are told apart by view id.
            switch ( v.getId() )
            {
                case R.id.b_purchase:
                    // Nothing in the list changes here; rows update only when the delegate reports
                    // the outcome.
                    mAPI.purchaseProduct( ProductsActivity.this, pp.identifier );
                    break;
                case R.id.b_consume:
                    // Each click consumes exactly one unit.
                    mAPI.consumeProduct( pp.identifier, 1 );
                    break;
                default:
                    break;
            }
        }
    };
}
