package privodor.util.statistics.timeseries.ARIMA;

/*
* Least squares helpers working on an upper triangular (Cholesky) factor.
*/

public class Girts {

    /**
   * Solves least squares systems with the triangular factor in a,
   * and/or computes the inverted factor in w.
   * @param n the order of the factor
   * @param a the triangular factor R, transposed: row k holds column k of R
   *    up to the diagonal; a zero diagonal element marks a dependent column
   * @param lda the leading dimension of a, as used for the packed copy of a
   * @param nrhs the number of right hand sides
   * @param b the right hand sides, column l starting at ldb*(l-1)
   * @param ldb the leading dimension of b
   * @param job an integer which controls the calculations<br>
   *    job=1, solve with the factor<br>
   *    job=2, solve with the transposed factor<br>
   *    job=3, as job=1 and compute the inverted factor in w<br>
   *    job=4, as job=2 and compute the inverted factor in w<br>
   *    any other value only copies b into x and sets rank
   * @param rank an output number. The number of nonzero diagonal elements of a
   * @param x an output array with the solutions, starting at x0
   * @param x0 the offset of the first solution in x
   * @param ldx the leading dimension of x
   * @param w an output matrix, as above
   * @param ldw the leading dimension of w
   * @return always false
   **/
  public static boolean girts(int n,double[][] a,int lda,int nrhs,double[] b,
                              int ldb,int job,int[] rank,double[] x,int x0,
                              int ldx,double[][] w,int ldw){
    boolean result=false;
    double anorm,tol;

    int[] checkCount=new int[1];
    int i,i6,j,k,k3,l;
    double temp;
    // Scratch for a flat copy of a; l_trsv reads it with stride lda, so lda has to be n for the
    // copied rows to line up.
    double[] dpptrf_array=new double[n*n];
    // counts the checking steps only
    checkCount[0]=1;
    l_c1dim(1,n,'n',lda,checkCount);
    checkCount[0]=checkCount[0]+1;
    checkCount[0]=checkCount[0]+1;
    l_c1r(n,a,lda,checkCount);

    // Any zero diagonal sends jobs 1 to 4 to the elementwise paths, which skip that component.
    rank[0]=0;
    for(i=0;i<n;i++)
      if(a[i][i]!=0.0d)
        rank[0]=rank[0]+1;

    if ( nrhs>=1){
      for(int x_=1;x_<=nrhs;x_++)
        System.arraycopy(b,ldb*(x_-1),x,x0+ldx*(x_-1),n);
    }
    if (job==1 || job==3) {
        if (rank[0]<n){
        for (l=1;l<=nrhs;l++) {
          for (k=n;k>=1;k--) {
            if (a[k-1][k-1]==0.0) {
              if (x[x0+k+ldx*(l-1)-1]!=0.0)
                System.out.println("GirtsCategoricalGenLinModel.ToleranceInconsistent1"
                  +java.util.Arrays.toString(new Object[]{k,l,x[x0+k+ldx*(l-1)-1]}));
              // A nonzero right-hand value at a zero diagonal means no exact solution; it is only
              // reported, and the component is set to 0.
              x[x0+k+ldx*(l-1)-1]=0.0;
            } else{
              x[x0+k+ldx*(l-1)-1]=x[x0+k+ldx*(l-1)-1]/a[k-1][k-1];
              temp=-x[x0+k+ldx*(l-1)-1];
              // Row k-1 of a, left of the diagonal, serves as column k of the factor, matching the
              // lower-triangle copy into w below.
              BLAS.axpy(k-1,temp,a[k-1],0,1,x,x0+ldx*(l-1),1);
            }
          }
        }
      } else {
        int tmp=0;
        for(i=0;i<n;i++)
          for(j=0;j<n;j++)
            {dpptrf_array[tmp] =a[i][j];tmp++;}
        // Reached only when every diagonal is nonzero, so the divisions in l_trsv are defined.
        for (l=1;l<=nrhs;l++)
          l_trsv('U','N','N',n,dpptrf_array,lda,x,x0+ldx*(l-1),1);
      }
    } else if (job==2 || job==4) {
      if (rank[0]<n) {
        for (l=1;l<=nrhs;l++) {
          for (k=1;k<=n;k++) {
            temp=x[x0+k+ldx*(l-1)-1]-
               BLAS.dot(k-1,a[k-1],0,1,x,x0+ldx*(l-1),1);
            if (a[k-1][k-1]==0.0) {
              anorm=Math.abs(x[x0+k+ldx*(l-1)-1])+
                   l_a1ot(k-1,a[k-1],0,1,x,x0+ldx*(l-1),1);
              // Relative tolerance: the residual counts as zero only if it is tiny next to the
              // terms that formed it, e.g. anorm 1 gives tol about 4.4e-14.
              tol=anorm*4.440892098500626e-14;
              if (Math.abs(temp)>tol)
                System.out.println("GirtsCategoricalGenLinModel.ToleranceInconsistent2"
                  +java.util.Arrays.toString(new Object[]{k,l}));
              x[x0+k+ldx*(l-1)-1]=0.0;
            } else{
              x[x0+k+ldx*(l-1)-1]=temp/a[k-1][k-1];
            }
          }
        }
      } else {
        int tmp=0;
        for(i=0;i<n;i++)
          for(j=0;j<n;j++)
            {dpptrf_array[tmp] =a[i][j];tmp++;}
        for (l=1;l<=nrhs;l++)
          l_trsv('U','T','N',n,dpptrf_array,lda,x,x0+ldx*(l-1),1);
      }
    }


    if (job==3 || job==4) {
      // Copies the lower triangle with its diagonal, row by row. It loops over a.length rows, so w
      // needs at least that many.
      for(int w_=0;w_<a.length;w_++)
          System.arraycopy(a[w_],0,w[w_],0,w_ + 1);
      for (k3=1;k3<=n;k3++) {
        if (w[k3-1][k3-1]==0.0) {
          BLAS.set(k3,0.0,w[k3-1],0);
        } else {
          w[k3-1][k3-1]=1.0/w[k3-1][k3-1];
          temp=-w[k3-1][k3-1];
          BLAS.scal(k3-1,temp,w[k3-1],0);
          if (k3<n) {
            // ger and scal take flat offsets into w, split by w[0].length, so ldw must equal the
            // row length of w. This is a rank-1 update of rows k3 to n-1 from row k3-1 and column
            // k3-1.
            ger(k3-1,n-k3,1.0d,w,ldw*(k3-1),1,w,k3+ldw*k3-1,ldw,w,ldw*k3,ldw);
            scal(n-k3,w[k3-1][k3-1],w,k3+ldw*k3-1,ldw);
          }
        }
      }
      // Clears the entries right of the diagonal so w holds only the lower triangle.
      for (i6=1;i6<=n-1;i6++)
        BLAS.set(n-i6,0.0,w[i6-1],i6,1);
    }

    return result;
  }
/*
  Used by girts
  C     ********** DGER   PERFORMS THE RANK 1 OPERATION
  * A = ALPHA*X*Y' + A,
    WHERE ALPHA IS A SCALAR, X IS AN M ELEMENT VECTOR, Y IS AN N ELEMENT
 VECTOR AND A IS AN M BY N MATRIX.
 */
public static void ger(int m,int n,double alpha,double[][] x,int offX,
                         int incX,double[][] y,int offY,
                         int incY,double[][] a,int offA,int ldA){

  if(m==0 || n ==0 || alpha==0.0)
    return;
  int[] jy={offY};
  int[] idx=matrixIndicies(y[0].length,jy,0);//used for y
  int ja = 1;
  // Column j of A starts ldA flat entries after column j-1 and is scaled by the j-th strided
  // element of y.
  for(int j=1;j<=n;j++){
    axpy(m,alpha*y[idx[0]][idx[1]],x,offX,incX,a,offA+ja-1,1);
    idx=matrixIndicies(y[0].length,jy,incY);
    ja = ja + ldA;
  }
}


//used by ger
public static void axpy(int n,double alpha,double[][] x,int offX,
                         int incX,double[][] y,int offY,int incY){/*
  C     ********** DAXPY  CONSTANT TIMES A VECTOR PLUS A VECTOR
  * Y <- ALPHA*X + Y*/
  int[] ix={offX},iy={offY};
  // Increment 0 reads the starting element itself; the loop steps afterwards.
  int[] idxX=matrixIndicies(x[0].length,ix,0);
  int[] idxY=matrixIndicies(y[0].length,iy,0);
  if( n>0 && alpha!=0.0){
    for(int i=0;i<n;i++){
      y[idxY[0]][idxY[1]] += alpha*x[idxX[0]][idxX[1]];
      idxX=matrixIndicies(x[0].length,ix,incX);
      idxY=matrixIndicies(y[0].length,iy,incY);
    }
  }
}

/**
 * Advances the shared cursor by indInc first, then maps it to (row, column) of a row-major array,
 * e.g. cols 5 and cursor 12 give row 2, column 2.
 */
private static int[] matrixIndicies(int cols, int[] iy, int indInc){
  iy[0]+=indInc;
  int[] result=new int[2];
  result[0]=iy[0]/cols;
  result[1]=iy[0]%cols;
  return result;
}

/*
  C     ********** DSCAL  MULTIPLIES A VECTOR BY A CONSTANT
  * X <-SA*X*/

  private static void scal(int n,double sa,double[][] x,int offX,int incX){
    if(n>0){
      // Works on a flat row-major copy and writes it back, so all rows must have x[0].length
      // entries.
      double[] xLin=new double[x[0].length*x.length];

      for(int i=0;i<x.length;i++)
        System.arraycopy(x[i],0,xLin,i*x[0].length,x[0].length);
      if(incX != 1){
        // With a stride other than 1, every strided element up to the end is scaled; in girts that
        // is the n-k3 entries below the diagonal when w has n rows.
        for(int i=offX;i<xLin.length;i+=incX){
          xLin[i]*=sa;
        }
      } else {
        for(int i=0;i<n;i++)
          xLin[offX+i]*=sa;
      }
      for(int i=0;i<x.length;i++)
        System.arraycopy(xLin,((i*(x[0].length))),x[i],0,x[0].length);
    }
  }



  /**
   * Only advances the counter, by 3 on either branch.
   */
  public static void l_c1dim(int m,int n,char msspc,int nrowa,int[] checkCount) {
    if (msspc=='*') {
            checkCount[0]=checkCount[0]+1;
            checkCount[0]=checkCount[0]+1;
      if (nrowa>=1)
              checkCount[0]=checkCount[0]+1;
      else
              checkCount[0]=checkCount[0]+1;
    } else {
            checkCount[0]=checkCount[0]+1;
            checkCount[0]=checkCount[0]+1;
      if (nrowa>=1)
             checkCount[0]=checkCount[0]+1;
      else
              checkCount[0]=checkCount[0]+1;
    }
  }

  /**
   * Reports any nonzero right of a zero diagonal in its row without stopping; the counter rises by
   * one regardless.
   */
  public static void l_c1r(int nxchol,double[][] x,int kitrns,int[] checkCount) {
    for (int i=1;i<=nxchol;i++) {
              if (x[i-1][i-1]==0.0) {
        for (int j=i+1;j<=nxchol;j++) {
          if (x[i-1][j-1]!=0.0)
            System.out.println("CholeskyFactor."+"RmnElmntsNotZero");
        }
      }
    }
            checkCount[0]=checkCount[0]+1;
  }

  public static double l_a1ot(int nrows,double[] x,int xfrst,int incx,double[] y,int yfrst,int incy) {
    double xdoty=0.0;
          // Sum of |x_i*y_i|. The else belongs to the inner if, so nrows<=0 returns 0. Negative
          // strides start from the far end.
          if(nrows>0)
        if (incx==1 && incy==1) {
          for (int i=1;i<=nrows;i++)
          xdoty=xdoty+Math.abs(x[xfrst+i-1]*y[yfrst+i-1]);
    } else {
      int ix=1,iy=1;
      if (incx<0)
        ix=1+(-nrows+1)*incx;
      if (incy<0)
        iy=1+(-nrows+1)*incy;
      for (int i=1;i<=nrows;i++) {
        xdoty=xdoty+Math.abs(x[xfrst+ix-1]*y[yfrst+iy-1]);
        ix=ix+incx;
        iy=iy+incy;
      }
    }
    return xdoty;
  }

  /**
   * a is column-major: element (i,j) sits at (i-1)+lda*(j-1). Upper 'N' solves backwards from x_n,
   * the transposed form forwards from x_1. A negative incx walks x from its far end.
   */
  public static void l_trsv(char uplo,char trans,char diag,int n,
      double[] a,int lda,double[] x,int x1,int incx){

    int j,kx;
    if (n==0) return;
    boolean nonunit=(diag=='N' || diag=='n');
    boolean upper=(uplo=='U' || uplo=='u');
    boolean conjugate=(trans=='T' || trans=='t' ||
                         trans=='C' || trans=='c');

    if (upper) {
      if (conjugate) {
        if (incx>0) {
          kx=1;
          for (j=1;j<=n;j++) {
            x[x1+kx-1]=x[x1+kx-1]-BLAS.dot(j-1,a,0+lda*(j-1),1,x,x1,incx);
            if (nonunit)x[x1+kx-1] =x[x1+kx-1] /a[j+lda*(j-1)-1];
            kx=kx+incx;
          }
        } else {
          kx=1+(-n+1)*incx;
          for (j=1;j<=n;j++) {
            x[x1+kx-1]=x[x1+kx-1]-BLAS.dot(j-1,a,0+lda*(j-1),1,
                          x,x1+kx-incx-1,incx);
            if (nonunit) x[x1+kx-1]=x[x1+kx-1]/a[j+lda*(j-1)-1];
            kx=kx+incx;
          }
        }
      } else {
        if (incx>0) {
          kx = 1+(n-1)*incx;
          for (j=n;j>=1;j--) {
            if (j<n) x[x1+kx-1]=x[x1+kx-1]-
                          BLAS.dot(n-j,a,j+lda*j-1,lda,x,
                                   x1+kx+incx-1,incx);
            if (nonunit)x[x1+kx-1]=x[x1+kx-1]/
                          a[j+lda*(j-1)-1];
            kx=kx-incx;
          }
        } else {
          kx = 1;
          for (j=n;j>=1;j--) {
            if (j<n) x[x1+kx-1]=x[x1+kx-1]-
                          BLAS.dot(n-j,a,j+lda*j-1,lda,x,
                                   x1,incx);
            if (nonunit)x[x1+kx-1]=x[x1+kx-1]/
                      a[j+lda*(j-1)-1];
            kx=kx-incx;
          }
        }
      }
    } else {
      if (conjugate) {
        if (incx>0) {
          kx = 1+(n-1)*incx;
          for (j=n;j>=1;j--) {
            if (j<n) x[x1+kx-1]=x[x1+kx-1]-
                          BLAS.dot(n-j,a,j+lda*(j-1),1,x,
                                   x1+kx+incx-1,incx);
            if (nonunit)x[x1+kx-1]=x[x1+kx-1]/
                          a[j+lda*(j-1)-1];
            kx=kx-incx;
          }
        } else {
          kx = 1;
          for (j=n;j>=1;j--) {
            if (j<n) x[x1+kx-1]=x[x1+kx-1]-
                         BLAS.dot(n-j,a,j+lda*(j-1),1,
                                  x,x1,incx);
            if (nonunit)x[x1+kx-1]=x[x1+kx-1]/
                        a[j+lda*(j-1)-1];
            kx=kx-incx;
          }
        }
      } else {
        if (incx>0) {
          kx = 1;
          for (j=1;j<=n;j++) {
            x[x1+kx-1]=x[x1+kx-1]-
                         BLAS.dot(j-1,a,j-1,lda,x,x1,incx);
            if (nonunit)x[x1+kx-1]=x[x1+kx-1]/
            a[j+lda*(j-1)-1];
            kx=kx+incx;
          }
        } else {
          kx=1+(-n+1)*incx;
          for (j=1;j<=n;j++) {
            x[x1+kx-1]=x[x1+kx-1]-
                         BLAS.dot(j-1,a,j-1,lda,x,
                                  x1+kx-incx-1,incx);
            if (nonunit)x[x1+kx-1]=x[x1+kx-1]/
            a[j+lda*(j-1)-1];
            kx=kx+incx;
          }
        }
      }
    }
  }
}
